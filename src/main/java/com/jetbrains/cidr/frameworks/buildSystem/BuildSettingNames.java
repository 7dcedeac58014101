/*
 * Holds the string keys under which build settings are looked up by name. Every constant's value
 * equals its own name, except ARCH, whose value is the lowercase "arch".
 */
package com.jetbrains.cidr.frameworks.buildSystem;

public class BuildSettingNames {
  public static final String DEVELOPER_DIR = "DEVELOPER_DIR";
  public static final String SRCROOT = "SRCROOT";
  public static final String OBJROOT = "OBJROOT";
  public static final String SYMROOT = "SYMROOT";
  public static final String PROJECT_DIR = "PROJECT_DIR";
  public static final String PROJECT_NAME = "PROJECT_NAME";
  public static final String TARGET_NAME = "TARGET_NAME";
  public static final String CONFIGURATION = "CONFIGURATION";
  public static final String EFFECTIVE_PLATFORM_NAME = "EFFECTIVE_PLATFORM_NAME";
  public static final String SDKROOT = "SDKROOT";
  public static final String ARCHS = "ARCHS";
  public static final String CURRENT_ARCH = "CURRENT_ARCH";
  /**
   * Its value is lowercase, unlike every other constant here, so it names a key distinct from
   * ARCHS and CURRENT_ARCH.
   */
  public static final String ARCH = "arch";
  public static final String BUILT_PRODUCTS_DIR = "BUILT_PRODUCTS_DIR";
  public static final String BUILD_DIR = "BUILD_DIR";
  public static final String CONFIGURATION_BUILD_DIR = "CONFIGURATION_BUILD_DIR";
  public static final String CONFIGURATION_TEMP_DIR = "CONFIGURATION_TEMP_DIR";
  public static final String FULL_PRODUCT_NAME = "FULL_PRODUCT_NAME";
  public static final String EXECUTABLE_PATH = "EXECUTABLE_PATH";
  public static final String MACOSX_DEPLOYMENT_TARGET = "MACOSX_DEPLOYMENT_TARGET";
  public static final String IPHONEOS_DEPLOYMENT_TARGET = "IPHONEOS_DEPLOYMENT_TARGET";
  public static final String TARGETED_DEVICE_FAMILY = "TARGETED_DEVICE_FAMILY";
  /**
   * Not in BuildSetting's STRING_BASED_LISTS, so an append to a single-token string value of this
   * setting turns the value into a list.
   */
  public static final String HEADER_SEARCH_PATHS = "HEADER_SEARCH_PATHS";
  /**
   * The only name in BuildSetting's STRING_BASED_LISTS. An append to a single-token string value
   * of this setting keeps one space-joined string instead of building a list; a value that is
   * already a List still grows as a list.
   */
  public static final String USER_HEADER_SEARCH_PATHS = "USER_HEADER_SEARCH_PATHS";
  public static final String DERIVED_FILES_DIR = "DERIVED_FILES_DIR";
  public static final String GCC_PREPROCESSOR_DEFINITIONS = "GCC_PREPROCESSOR_DEFINITIONS";
  public static final String GCC_PREPROCESSOR_DEFINITIONS_NOT_USED_IN_PRECOMPS = "GCC_PREPROCESSOR_DEFINITIONS_NOT_USED_IN_PRECOMPS";
  public static final String OTHER_CFLAGS = "OTHER_CFLAGS";
  public static final String GCC_PREFIX_HEADER = "GCC_PREFIX_HEADER";
  public static final String GCC_ENABLE_OBJC_GC = "GCC_ENABLE_OBJC_GC";
  public static final String GCC_VERSION = "GCC_VERSION";
  public static final String CLANG_WARN_OBJCPP_ARC_ABI = "CLANG_WARN_OBJCPP_ARC_ABI";
  public static final String CLANG_ENABLE_OBJC_ARC = "CLANG_ENABLE_OBJC_ARC";

  public static final String TEST_HOST = "TEST_HOST";
}
