/*
 * Checks username/password credentials for pac4j in one of two ways: by delegating to a
 * UserInfoService bean, or, when none can be fetched, against users listed under
 * security.authenticator.store in the merged Properties beans. setApplicationContext fills both
 * userInfoService and userInfoMapping and must run first, because validate only reads them. On
 * success, the username and password are stored as attributes of a CommonProfile attached to the
 * credentials.
 */
package com.pelvatia.plugin.plugin.security.impl;

import com.pelvatia.plugin.plugin.security.UserInfo;
import com.pelvatia.plugin.plugin.security.UserInfoService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.profile.CommonProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

public class SecurityAuthenticator implements Authenticator<UsernamePasswordCredentials>, ApplicationContextAware {

    private final Logger logger = LoggerFactory.getLogger(getClass());

	private UserInfoService userInfoService;
	
	/**
	 * Union of every Properties bean in the context; on a duplicate key, the value from the bean
	 * merged last wins.
	 */
	private Properties mergedProps = new Properties();
	private Map<String, SecurityUserInfo> userInfoMapping = new HashMap<String, SecurityUserInfo>();

	@Override
	public void validate(UsernamePasswordCredentials credentials,
			WebContext context) throws HttpAction, CredentialsException {
		
		String username = credentials.getUsername();
        String password = credentials.getPassword(); 
        
        // The in-memory userInfoMapping is consulted only when no service bean was obtained.
        if (userInfoService != null) {
        	try {
        		userInfoService.validate(username, password);
        	} catch (com.pelvatia.plugin.plugin.security.SecurityException ex) {
        		// Keeps the plugin exception's message but passes on its cause, not the exception
        		// itself.
        		throw new CredentialsException(ex.getMessage(), ex.getCause());
        	} catch (Throwable t) {
        		throw new CredentialsException("validate username|password error", t);
        	}
        } else {
            UserInfo userInfo = userInfoMapping.get(username);
            if (userInfo == null) {
            	throw new CredentialsException("User[" + username + "] not exists");
            } else {
            	if (!userInfo.getPassword().equals(password)) {
            		throw new CredentialsException("User[" + username + "]'s password error");
            	}
            }
        }

        CommonProfile profile = new CommonProfile();
        profile.setId(username);
        profile.addAttribute("username", username);
        profile.addAttribute("password", password);
        
        credentials.setUserProfile(profile);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		try {
			// getBean throws when there is no unique bean of this type; the catch leaves
			// userInfoService null, which selects the local user store in validate.
			userInfoService = applicationContext.getBean(UserInfoService.class);
		} catch(Throwable t) {
			logger.debug("spring bean[" + UserInfoService.class.getName() + "] not found.");
		}
		
		Map<String, Properties> propsMapping = applicationContext.getBeansOfType(Properties.class);
		if (propsMapping != null) {
			for (Properties props : propsMapping.values()) {
				CollectionUtils.mergePropertiesIntoMap(props, mergedProps);
			}
		}
		
		// Expected form is user:password or user:password:[role,role], with entries separated by
		// commas. Without this key no local users exist, so validate rejects everyone unless a
		// service bean was found.
		String userStore = mergedProps.getProperty("security.authenticator.store");
		if (userStore == null) {
			return;
		}
		// split users on commas that are not inside a [role,...] list
		String[] userInfos = userStore.split(",(?![^\\[\\]]*\\])");
		for (String userInfo : userInfos) {
			// For example, "a:1:[r1,r2],b:2" splits into "a:1:[r1,r2]" and "b:2", and the first
			// entry then gives "a", "1" and "[r1,r2]". Each entry needs at least a user and a
			// password, or values[1] throws.
			String[] values = userInfo.split(":");
			
			SecurityUserInfo securityUserInfo = new SecurityUserInfo();
			securityUserInfo.setUsername(values[0]);
			securityUserInfo.setPassword(values[1]);
			if (values.length == 3) {
				// Strips the surrounding brackets before splitting, so "[r1,r2]" yields the roles
				// r1 and r2.
				String[] roles = values[2].substring(1, values[2].length()-1).split(",");
				securityUserInfo.setProperty("roles", roles);
			}
			
			// A repeated username replaces the earlier entry.
			userInfoMapping.put(securityUserInfo.getUsername(), securityUserInfo);
		}
	}

}
