package com.torneno.util;

import java.lang.reflect.Method;

/** Recognises the methods every object has ({@code toString}, {@code equals}, {@code hashCode}...). */
public final class JavaObjectMethodsUtil {
  private JavaObjectMethodsUtil() {
  }

  /** Whether the method is one of java.lang.Object's, or overrides one of them. */
  public static boolean isJavaObjectMethod(Method method) {
    if (method.getDeclaringClass() == Object.class) {
      return true;
    }
    try {
      Object.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
