package com.torneno.common;

import java.util.concurrent.Callable;

/** Runs code with another thread context class loader, restoring the previous one afterwards. */
public final class ContextClassLoaderSwitcher {
  private ContextClassLoaderSwitcher() {
  }

  public static <T> T runInContext(ClassLoader classLoader, Callable<T> callable) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return callable.call();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
