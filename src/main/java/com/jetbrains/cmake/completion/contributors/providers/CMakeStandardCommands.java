/*
 * Holds lowercase spellings of standard CMake command names as constants and matches a name
 * against one of them ignoring case, so a call written as SET or Set still matches.
 */
package com.jetbrains.cmake.completion.contributors.providers;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names of the standard CMake commands the code looks for.
 */
public final class CMakeStandardCommands {
  /**
   * All constants are lowercase, so matching must go through isCommand rather than equals, because
   * a file may write ADD_EXECUTABLE.
   */
  public static final String ADD_EXECUTABLE_COMMAND_NAME = "add_executable";
  public static final String ADD_LIBRARY_COMMAND_NAME = "add_library";
  public static final String SET_COMMAND_NAME = "set";
  public static final String SET_PROPERTY_COMMAND_NAME = "set_property";
  /**
   * Constants without the _COMMAND_NAME suffix, from here down, hold command names all the same.
   */
  public static final String SET_TARGET_PROPERTIES = "set_target_properties";
  public static final String FUNCTION = "function";
  public static final String MACRO = "macro";
  public static final String CMAKE_POLICY = "cmake_policy";
  public static final String INCLUDE_COMMAND_NAME = "include";
  public static final String FIND_PACKAGE = "find_package";
  public static final String GET_PROPERTY = "get_property";
  public static final String GET_CMAKE_PROPERTY = "get_cmake_property";
  public static final String SET_DIRECTORY_PROPERTIES = "set_directory_properties";
  public static final String GET_DIRECTORY_PROPERTY = "get_directory_property";
  public static final String GET_TARGET_PROPERTY = "get_target_property";
  public static final String SET_SOURCE_FILES_PROPERTIES_COMMAND_NAME = "set_source_files_properties";
  public static final String GET_SOURCE_FILE_PROPERTY = "get_source_file_property";
  public static final String SET_TESTS_PROPERTIES = "set_tests_properties";
  public static final String GET_TEST_PROPERTY = "get_test_property";

  /**
   * The private constructor means the class is never instantiated and only its static members are
   * used.
   */
  private CMakeStandardCommands() {
  }

  /**
   * CMake command names are case-insensitive.
   */
  public static boolean isCommand(@NotNull String commandName, @Nullable String name) {
    // For example, isCommand("set", "SET") is true, while a null name gives false because
    // commandName is never null.
    return StringUtil.equalsIgnoreCase(commandName, name);
  }
}
