/*
 * Returns a plugin id for one class only: the debugger path manager class maps to a fixed id, and
 * every other class gets null.
 */
package com.jetbrains.cidr.execution.debugger;

import com.jetbrains.cidr.CidrPluginPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps {@link CidrDebuggerPathManager} to the id of this plugin.
 */
public final class CidrDebuggerPluginPathMapper implements CidrPluginPathMapper {
  @Override
  public @Nullable String getPluginId(@NotNull Class<?> clazz) {
    // The check compares class objects for identity, so a subclass of the path manager does not
    // match and falls through to null.
    if (clazz == CidrDebuggerPathManager.class) {
      return "com.intellij.cidr.debugger";
    }
    return null;
  }
}
