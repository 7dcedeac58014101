// Stand-in for the host platform's TestModeFlags: flags tests set to change behaviour in unit-test mode.
package com.intellij.testFramework;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TestModeFlags {
  private static final Map<Key<?>, Object> ourFlags = new ConcurrentHashMap<>();

  private TestModeFlags() {
  }

  public static <T> void set(@NotNull Key<T> flag, @Nullable T value) {
    if (value == null) ourFlags.remove(flag);
    else ourFlags.put(flag, value);
  }

  @SuppressWarnings("unchecked")
  public static <T> @Nullable T get(@NotNull Key<T> flag) {
    return (T)ourFlags.get(flag);
  }

  public static boolean is(@NotNull Key<Boolean> flag) {
    return Boolean.TRUE.equals(ourFlags.get(flag));
  }
}
