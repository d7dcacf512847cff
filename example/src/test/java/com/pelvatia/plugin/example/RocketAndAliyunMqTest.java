package com.pelvatia.plugin.example;

import com.pelvatia.plugin.stubs.LocalMqHost;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocketAndAliyunMqTest {
	private static LocalMqHost host;

	private static boolean free(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		int brokerPort;
		do {
			try (ServerSocket socket = new ServerSocket(0)) {
				brokerPort = socket.getLocalPort();
			}
		} while (!free(brokerPort - 2) || !free(brokerPort + 1));
		host = new LocalMqHost(0, brokerPort, 0, "example");
		System.setProperty("mq.rocket.namesrvaddr", host.getNamesrvAddr());
		System.setProperty("mq.onsAddr", host.getOnsAddr());
	}

	@AfterClass
	public static void stopHost() {
		host.shutdown();
	}

	@Test
	public void rocketMq() throws Exception {
		MqTestSupport.sendAndCheck(MqTestSupport.context("RocketMQ"), 60000);
	}

	@Test
	public void aliyunMq() throws Exception {
		MqTestSupport.sendAndCheck(MqTestSupport.context("AliyunMQ"), 60000);
	}
}
