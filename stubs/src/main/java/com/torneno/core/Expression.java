// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expression text as stored versus as shown: stored text names rules by UUID (#"uuid"), shown
 * text by name (rule!name). The engine's rule table maps one to the other; a reference to a rule
 * that is not in the table is left as written.
 */
public final class Expression {
    private static final Pattern RULE_NAME = Pattern.compile("rule!([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern RULE_UUID = Pattern.compile("#\"([^\"]+)\"");
    private static final Map<String, String> UUID_BY_NAME = new ConcurrentHashMap<>();
    private static final Map<String, String> NAME_BY_UUID = new ConcurrentHashMap<>();

    private Expression() {
    }

    public static void registerRule(String name, String uuid) {
        UUID_BY_NAME.put(name.toLowerCase(), uuid);
        NAME_BY_UUID.put(uuid, name);
    }

    /** Stored form to shown form. */
    public static String convertRuleUuidsToNamesAndTypesToUuids(String expression) {
        return replace(expression, RULE_UUID, uuid -> {
            String name = NAME_BY_UUID.get(uuid);
            return name == null ? null : "rule!" + name;
        });
    }

    /** Shown form to stored form. */
    public static String convertRuleNamesAndTypesToUuids(String expression) {
        return replace(expression, RULE_NAME, name -> {
            String uuid = UUID_BY_NAME.get(name.toLowerCase());
            return uuid == null ? null : "#\"" + uuid + "\"";
        });
    }

    private static String replace(String expression, Pattern pattern, java.util.function.Function<String, String> lookup) {
        if (expression == null) {
            return null;
        }
        Matcher m = pattern.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String replacement = lookup.apply(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
