// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core;

/**
 * Expression text as stored versus as shown: stored text names rules by UUID, shown text by name.
 * The rules live in the engine; this program defines none, so the text is the same in both forms.
 */
public final class Expression {

    private Expression() {
    }

    /** Stored form to shown form. */
    public static String convertRuleUuidsToNamesAndTypesToUuids(String expression) {
        return expression;
    }

    /** Shown form to stored form. */
    public static String convertRuleNamesAndTypesToUuids(String expression) {
        return expression;
    }
}
