package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Localized texts from resource bundles. A class's bundle has the class's full name (e.g.
 * {@code com/torneno/x/Foo.properties}); a JSP's bundle is {@code jsp.} followed by the JSP path
 * without {@code .jsp}, with dots for slashes (e.g. {@code /ntf/a.jsp} -> {@code jsp.ntf.a}).
 * A missing bundle or key gives the key itself.
 */
public final class BundleUtils {
  private static final Logger LOG = Logger.getLogger(BundleUtils.class);

  private BundleUtils() {
  }

  public static String getText(Class<?> owner, Locale locale, String key) {
    return getText(owner, locale, key, null);
  }

  public static String getText(Class<?> owner, Locale locale, String key, Object[] args) {
    ResourceBundle bundle;
    try {
      bundle = ResourceBundle.getBundle(owner.getName(), locale == null ? Locale.getDefault() : locale,
          owner.getClassLoader());
    } catch (MissingResourceException e) {
      LOG.warn("No message bundle for " + owner.getName());
      return key;
    }
    return getText(bundle, key, args);
  }

  public static String getText(ResourceBundle bundle, String key) {
    return getText(bundle, key, null);
  }

  /** The bundle's text for the key, with {0}, {1}... filled from args when there are args. */
  public static String getText(ResourceBundle bundle, String key, Object[] args) {
    String text;
    try {
      text = bundle.getString(key);
    } catch (MissingResourceException e) {
      LOG.warn("No text for key " + key + " in bundle " + bundle.getBaseBundleName());
      return key;
    }
    if (args == null || args.length == 0) {
      return text;
    }
    return new MessageFormat(text, bundle.getLocale() == null ? Locale.getDefault() : bundle.getLocale()).format(args);
  }

  /** The bundle of the JSP at the given path (e.g. {@code /ntf/emailHtml/x.jsp}). */
  public static ResourceBundle getJspBundle(String jspPath, Locale locale) {
    String name = jspPath;
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    if (name.endsWith(".jsp")) {
      name = name.substring(0, name.length() - ".jsp".length());
    }
    return ResourceBundle.getBundle("jsp." + name.replace('/', '.'), locale == null ? Locale.getDefault() : locale);
  }
}
