/*
 * A registrar contract that takes consumer registrations, matches a type string, and starts and
 * stops.
 */
package com.pelvatia.plugin.proxy.mq.impl;

public interface MQRegister {
	void register(ConsumerRegisterInfo registerInfo);
	boolean support(String type);
	void startup();
	void shutdown();
}
