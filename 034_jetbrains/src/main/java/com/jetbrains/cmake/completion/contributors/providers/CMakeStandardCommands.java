package com.jetbrains.cmake.completion.contributors.providers;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names of the standard CMake commands the code looks for.
 */
public final class CMakeStandardCommands {
  public static final String ADD_EXECUTABLE_COMMAND_NAME = "add_executable";
  public static final String ADD_LIBRARY_COMMAND_NAME = "add_library";
  public static final String SET_COMMAND_NAME = "set";
  public static final String SET_PROPERTY_COMMAND_NAME = "set_property";
  public static final String SET_TARGET_PROPERTIES = "set_target_properties";
  public static final String FUNCTION = "function";
  public static final String MACRO = "macro";

  private CMakeStandardCommands() {
  }

  /**
   * CMake command names are case-insensitive.
   */
  public static boolean isCommand(@NotNull String commandName, @Nullable String name) {
    return StringUtil.equalsIgnoreCase(commandName, name);
  }
}
