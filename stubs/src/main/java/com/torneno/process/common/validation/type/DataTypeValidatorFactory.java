// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.process.common.validation.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.AppianTypeLong;

import java.util.regex.Pattern;

/** Validators per data type id. */
public final class DataTypeValidatorFactory {
    // local part "@" domain of dot-separated labels ending in a label of 2+ letters
    private static final Pattern EMAIL = Pattern.compile(
        "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

    private DataTypeValidatorFactory() {
    }

    public static DataTypeValidator createDataTypeValidator(Long typeId) {
        if (AppianTypeLong.EMAIL_ADDRESS.equals(typeId)) {
            return (value, allowNull, locale) -> isEmpty(value) ? allowNull : EMAIL.matcher(value.toString().trim()).matches();
        }
        Type<?> type = Type.getType(typeId);
        return (value, allowNull, locale) -> {
            if (isEmpty(value)) {
                return allowNull;
            }
            try {
                type.valueOf(value);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
