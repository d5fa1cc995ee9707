/*
 * Checks that a nested map value is flattened into bracketed keys, such as schedule[planId]=7,
 * with the brackets left unencoded and the pairs kept in map order.
 */
package com.ellanex.fieldnet.android.operation;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class NetUtilsTest {

	@Test
	public void scheduleParametersSpellOutAMapValue() throws Exception {
		Map<String, Object> day = new LinkedHashMap<String, Object>();
		day.put("planId", 7);
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("id", 104);
		params.put("schedule", day);
		// LinkedHashMap keeps id ahead of schedule, so the expected string can fix the order of
		// the pairs.
		assertEquals("id=104&schedule[planId]=7", NetUtils.urlEncodeParametersSchedule(false, params));
	}
}
