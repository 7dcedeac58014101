// Stand-in for the host platform's PropertiesComponent: application-wide stored values, kept in memory here.
package com.intellij.ide.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
  private static final PropertiesComponent INSTANCE = new PropertiesComponent();

  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  public static @NotNull PropertiesComponent getInstance() {
    return INSTANCE;
  }

  private final Map<String, java.util.List<String>> myLists = new ConcurrentHashMap<>();

  public @Nullable java.util.List<String> getList(@NotNull String name) {
    return myLists.get(name);
  }

  /** Stores a copy of the values; null or empty removes the list. */
  public void setList(@NotNull String name, @Nullable java.util.Collection<String> values) {
    if (values == null || values.isEmpty()) myLists.remove(name);
    else myLists.put(name, java.util.List.copyOf(values));
  }

  public @Nullable String getValue(@NotNull String name) {
    return myValues.get(name);
  }

  public void setValue(@NotNull String name, @Nullable String value) {
    if (value == null) myValues.remove(name);
    else myValues.put(name, value);
  }

  public void setValue(@NotNull String name, boolean value) {
    setValue(name, String.valueOf(value));
  }

  public boolean getBoolean(@NotNull String name) {
    return Boolean.parseBoolean(myValues.get(name));
  }

  private static final Map<com.intellij.openapi.project.Project, PropertiesComponent> ourProjectInstances = new ConcurrentHashMap<>();

  /** The project's own stored values. */
  public static @NotNull PropertiesComponent getInstance(@NotNull com.intellij.openapi.project.Project project) {
    return ourProjectInstances.computeIfAbsent(project, p -> new PropertiesComponent());
  }

  public @NotNull String getValue(@NotNull String name, @NotNull String defaultValue) {
    String value = myValues.get(name);
    return value == null ? defaultValue : value;
  }

  /** The value kept under the name as a whole number; the default when there is none or it is not a number. */
  public int getInt(@NotNull String name, int defaultValue) {
    String value = getValue(name);
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** Keeps the number under the name; the default value is kept as no value. */
  /** Keeps the value, or forgets it when it is the default. */
  public void setValue(@NotNull String name, @Nullable String value, @Nullable String defaultValue) {
    setValue(name, value == null || value.equals(defaultValue) ? null : value);
  }

  public void setValue(@NotNull String name, int value, int defaultValue) {
    if (value == defaultValue) setValue(name, (String)null);
    else setValue(name, String.valueOf(value));
  }

  public boolean getBoolean(@NotNull String name, boolean defaultValue) {
    String value = myValues.get(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** Keeps the value; one equal to the default is dropped. */
  public void setValue(@NotNull String name, boolean value, boolean defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }
}
