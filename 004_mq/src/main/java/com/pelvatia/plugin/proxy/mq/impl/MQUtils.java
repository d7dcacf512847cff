package com.pelvatia.plugin.proxy.mq.impl;

import java.util.Set;

public final class MQUtils {

	private MQUtils() {
	}

	/**
	 * tags转成RocketMQ/ONS的订阅表达式：空集合或包含*时为*，否则用 || 连接
	 */
	public static String tags2Line(Set<String> tags) {
		if (tags == null || tags.isEmpty() || tags.contains("*")) {
			return "*";
		}
		StringBuilder line = new StringBuilder();
		for (String tag : tags) {
			if (line.length() > 0) {
				line.append(" || ");
			}
			line.append(tag);
		}
		return line.toString();
	}
}
