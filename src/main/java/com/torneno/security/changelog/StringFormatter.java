/*
 * Contract for rendering role maps as log strings, with a supports check.
 */
package com.torneno.security.changelog;

public interface StringFormatter<R> {

	String toLogString(R roleMap, Long typeId);

	String toLogString(R roleMap);

	boolean supports(Object roleMap);
}
