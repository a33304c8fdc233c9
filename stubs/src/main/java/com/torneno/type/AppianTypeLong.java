// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type;

import com.torneno.core.expr.portable.Type;

/** Type ids as Long; the value types share their ids with the engine's Type constants. */
public final class AppianTypeLong {
    public static final Long INTEGER = Type.INTEGER.getTypeId();
    public static final Long DOUBLE = Type.DOUBLE.getTypeId();
    public static final Long STRING = Type.STRING.getTypeId();
    public static final Long BOOLEAN = Type.BOOLEAN.getTypeId();
    public static final Long TIMESTAMP = Type.TIMESTAMP.getTypeId();
    public static final Long DICTIONARY = Type.DICTIONARY.getTypeId();
    public static final Long ENCRYPTED_TEXT = Type.ENCRYPTED_TEXT.getTypeId();
    public static final Long EMAIL_ADDRESS = 20L;
    public static final Long PROCESS_MODEL_FOLDER = 21L;

    private AppianTypeLong() {
    }
}
