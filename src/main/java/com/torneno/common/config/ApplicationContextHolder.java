package com.torneno.common.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the running Spring context, for objects that Spring does not create (servlets,
 * filters, functions). Declare it as a bean (or call {@link #setApplicationContext}) when the
 * context starts.
 */
public class ApplicationContextHolder implements ApplicationContextAware {
  private static volatile ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    context = applicationContext;
  }

  public static void setContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static ApplicationContext getApplicationContext() {
    if (context == null) {
      throw new IllegalStateException("The application context is not started");
    }
    return context;
  }

  public static <T> T getBean(Class<T> type) {
    return getApplicationContext().getBean(type);
  }

  public static <T> T getBean(String name, Class<T> type) {
    return getApplicationContext().getBean(name, type);
  }

  public static Object getBean(String name) {
    return getApplicationContext().getBean(name);
  }
}
