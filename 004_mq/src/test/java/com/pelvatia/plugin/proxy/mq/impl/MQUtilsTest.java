/*
 * Tests tags2Line: an empty set or one containing * gives *. Otherwise tags are joined with || in
 * the set's iteration order, hence the LinkedHashSet inputs.
 */
package com.pelvatia.plugin.proxy.mq.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

public class MQUtilsTest {

	@Test
	public void tags2Line() {
		assertEquals("*", MQUtils.tags2Line(Collections.<String>emptySet()));
		assertEquals("*", MQUtils.tags2Line(new LinkedHashSet<String>(Arrays.asList("a", "*"))));
		assertEquals("a", MQUtils.tags2Line(Collections.singleton("a")));
		assertEquals("a || b || c", MQUtils.tags2Line(new LinkedHashSet<String>(Arrays.asList("a", "b", "c"))));
	}
}
