package com.torneno.common;

import java.lang.reflect.Field;

/** Reflection helpers. */
public final class ClassUtils {
  private ClassUtils() {
  }

  /**
   * The value of a field declared by {@code declaringClass} (private ones too) on the given object.
   *
   * @throws NoSuchFieldException   when the class declares no such field
   * @throws IllegalAccessException when the field cannot be made accessible
   */
  public static Object getDeclaredFieldValue(Class<?> declaringClass, Object target, String fieldName)
      throws NoSuchFieldException, IllegalAccessException {
    Field field = declaringClass.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(target);
  }
}
