// Stand-in for the host platform's AdvancedSettings: user options by id; an option never set is what the user gave at start
// (a system property of its id, -Did=value), else its <advancedSetting> default, else off.
package com.intellij.openapi.options.advanced;

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
  private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

  private AdvancedSettings() {
  }

  public static boolean getBoolean(@NotNull String id) {
    return Boolean.parseBoolean(getString(id));
  }

  /** Sets the option; one set back to its declared default is kept no longer, so it follows the default again. */
  public static void setBoolean(@NotNull String id, boolean value) {
    if (String.valueOf(value).equals(declaredDefault(id))) VALUES.remove(id);
    else VALUES.put(id, value);
  }

  public static int getInt(@NotNull String id) {
    return Integer.getInteger(id, 0);
  }

  /** The option's text; an option never set is the one given at start, else its declared default, else empty. */
  public static @NotNull String getString(@NotNull String id) {
    Object value = VALUES.get(id);
    if (value != null) return value.toString();
    String given = System.getProperty(id);
    if (given != null) return given;
    String declared = declaredDefault(id);
    return declared == null ? "" : declared;
  }

  /** The default that the option's <advancedSetting> registration declares, if any. */
  private static String declaredDefault(@NotNull String id) {
    for (Object each : ExtensionsAreaImpl.getInstance().getExtensions("com.intellij.advancedSetting")) {
      if (each instanceof AdvancedSettingBean bean && id.equals(bean.id)) return bean.defaultValue;
    }
    return null;
  }
}
