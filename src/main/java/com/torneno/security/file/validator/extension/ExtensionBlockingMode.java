/*
 * Defines the two extension-list modes, each with a display label, and joins the constant names of
 * all modes into one delimited string.
 */
package com.torneno.security.file.validator.extension;

import java.util.StringJoiner;

public enum ExtensionBlockingMode {

    BLACKLIST("Block List"),
    WHITELIST("Allow List");

    private String name;

    ExtensionBlockingMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static String joinValuesByDelimiter(String delimiter) {
        StringJoiner joiner = new StringJoiner(delimiter);

        for (ExtensionBlockingMode extensionBlockingMode : values()) {
            // Joins each constant's name(), such as BLACKLIST, rather than the label that getName
            // returns.
            joiner.add(extensionBlockingMode.name());
        }

        return joiner.toString();
    }
}
