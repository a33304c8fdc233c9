// Stand-in for the admin console's change audit (a host, not rebuilt): writes one CSV line per
// changed setting to the log4j logger "com.torneno.audit.admin_console".
package com.torneno.suite.cfg.adminconsole;

import java.beans.PropertyDescriptor;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Each line holds: the user who made the change, the setting ("namespace.key"), the old value and
 * the new value.
 */
public class AdminConsoleAuditLogger {

  private static final Logger AUDIT = Logger.getLogger("com.torneno.audit.admin_console");

  /** The logger of one setting. */
  public PropertyLogger forProperty(String namespace, String key) {
    return new PropertyLogger(namespace + "." + key);
  }

  /**
   * Logs each readable property whose value differs between the old and the new object, as the
   * setting "namespace.property". A null object counts as having no values.
   */
  public void logAnnotatedObject(String namespace, Object oldObject, Object newObject) {
    Object sample = newObject != null ? newObject : oldObject;
    if (sample == null) {
      return;
    }
    BeanWrapper oldBean = oldObject == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(oldObject);
    BeanWrapper newBean = newObject == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(newObject);
    for (PropertyDescriptor pd : PropertyAccessorFactory.forBeanPropertyAccess(sample).getPropertyDescriptors()) {
      String name = pd.getName();
      if ("class".equals(name) || pd.getReadMethod() == null) {
        continue;
      }
      Object oldValue = value(oldBean, name);
      Object newValue = value(newBean, name);
      if (!Objects.equals(oldValue, newValue)) {
        write(namespace + "." + name, oldValue, newValue);
      }
    }
  }

  private static Object value(BeanWrapper bean, String name) {
    return bean == null || !bean.isReadableProperty(name) ? null : bean.getPropertyValue(name);
  }

  static void write(String setting, Object oldValue, Object newValue) {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    String user = auth == null ? "" : auth.getName();
    AUDIT.info(csv(user) + "," + csv(setting) + "," + csv(oldValue) + "," + csv(newValue));
  }

  private static String csv(Object value) {
    return StringEscapeUtils.escapeCsv(value == null ? "" : String.valueOf(value));
  }

  public static class PropertyLogger {
    private final String setting;

    PropertyLogger(String setting) {
      this.setting = setting;
    }

    public void log(Object oldValue, Object newValue) {
      write(setting, oldValue, newValue);
    }
  }
}
