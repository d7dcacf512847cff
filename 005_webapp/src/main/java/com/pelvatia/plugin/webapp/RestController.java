/*
 * Serves /rest/echo.do, which echoes the message request parameter, HTML-escaped, followed by
 * SecurityHelper's current user info.
 */
package com.pelvatia.plugin.webapp;

import com.pelvatia.plugin.plugin.security.SecurityHelper;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping(value = "/rest")
public class RestController {

    @ResponseBody
    @RequestMapping(value = "echo.do")
    public String echo(String message){
        // A missing message appears as the text null, and any other message is escaped, so <b>
        // becomes &lt;b&gt;.
        return "Echo:" + (message == null ? null : HtmlUtils.htmlEscape(message)) + ":" + SecurityHelper.getCurrentUserInfo();
    }
    
}
