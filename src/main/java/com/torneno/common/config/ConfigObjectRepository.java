package com.torneno.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance per configuration-object class (a class with a public no-argument
 * constructor that reads its own settings). Instances are made on first use; {@link #register}
 * puts a ready-made one in place.
 */
public final class ConfigObjectRepository {
  private static final Map<Class<?>, Object> OBJECTS = new ConcurrentHashMap<>();

  private ConfigObjectRepository() {
  }

  public static Object getConfigObject(Class<?> type) {
    return OBJECTS.computeIfAbsent(type, ConfigObjectRepository::create);
  }

  public static void register(Class<?> type, Object instance) {
    OBJECTS.put(type, instance);
  }

  private static Object create(Class<?> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the configuration object " + type.getName(), e);
    }
  }
}
