// Stand-in for the host platform's AbstractBundle: messages of a properties bundle, formatted
// with MessageFormat.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public class AbstractBundle {
  private final String pathToBundle;
  private final ClassLoader classLoader;
  private ResourceBundle bundle;

  protected AbstractBundle(@NotNull String pathToBundle) {
    this(AbstractBundle.class, pathToBundle);
  }

  public AbstractBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    this.pathToBundle = pathToBundle;
    this.classLoader = bundleClass.getClassLoader();
  }

  protected @NotNull ResourceBundle getResourceBundle() {
    // The bundle is always requested for Locale.ROOT, whereas the platform requests it for the
    // current locale.
    if (bundle == null) bundle = ResourceBundle.getBundle(pathToBundle, Locale.ROOT, classLoader);
    return bundle;
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    return message(getResourceBundle(), key, params);
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }

  public boolean containsKey(@NotNull String key) {
    return getResourceBundle().containsKey(key);
  }

  public String messageOrDefault(@NotNull String key, String defaultValue, Object @NotNull ... params) {
    return containsKey(key) ? getMessage(key, params) : defaultValue;
  }

  /** A missing key reads as "!key!", as in the host. */
  public static @NotNull String message(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    String value;
    try {
      value = bundle.getString(key);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
    return params.length == 0 && !value.contains("''") ? value : MessageFormat.format(value, params);
  }
}
