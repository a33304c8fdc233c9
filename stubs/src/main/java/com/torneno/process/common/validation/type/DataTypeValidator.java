// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.validation.type;

import java.util.Locale;

/** Checks that a value is a valid instance of a data type. */
public interface DataTypeValidator {
    /**
     * @param value the value to check
     * @param allowNull whether a null or empty value counts as valid
     * @param locale the locale for locale-dependent formats, may be null
     */
    boolean isValid(Object value, boolean allowNull, Locale locale);
}
