package com.pelvatia.plugin.plugin.security;

/**
 * Besides username and password, carries named custom properties read back with an expected type.
 */
public interface UserInfo {
  String getUsername();

  String getPassword();

  /**
   * 获取额外的自定义属性
   * 
   * @param name 属性的名字
   * @param clazz 属性的类型
   * @return 如果属性不存在，则返回null
   * 
   */
  <T> T getProperty(String name, Class<T> clazz);

  /**
   * 设置额外的自定义属性
   * 
   * @param name 属性的名字
   * @param value 属性的值
   */
  <T> void setProperty(String name, T value);
}
