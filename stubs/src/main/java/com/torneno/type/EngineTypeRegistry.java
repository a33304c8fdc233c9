// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The data types the engine knows: its value types plus the named types the code asks for. */
public class EngineTypeRegistry implements TypeService, ExtendedDataTypeProvider {
    private final Map<Long, Datatype> types = new ConcurrentHashMap<>();

    public EngineTypeRegistry() {
        for (Type<?> t : new Type<?>[] {Type.INTEGER, Type.DOUBLE, Type.STRING, Type.BOOLEAN, Type.TIMESTAMP,
            Type.VARIANT, Type.DICTIONARY, Type.RECORD, Type.EXTERNAL_SYSTEM_ID, Type.ENCRYPTED_TEXT,
            Type.LIST_OF_INTEGER, Type.LIST_OF_DOUBLE, Type.LIST_OF_STRING, Type.LIST_OF_BOOLEAN, Type.LIST_OF_VARIANT}) {
            register(new Datatype(t.getTypeId(), t.getName()));
        }
        register(new Datatype(AppianTypeLong.EMAIL_ADDRESS, "Email Address"));
        register(new Datatype(AppianTypeLong.PROCESS_MODEL_FOLDER, "Process Model Folder"));
    }

    public void register(Datatype datatype) {
        types.put(datatype.getId(), datatype);
    }

    @Override
    public Datatype getType(Long id) {
        Datatype dt = types.get(id);
        if (dt == null) {
            throw new IllegalArgumentException("No data type with id " + id);
        }
        return dt;
    }
}
