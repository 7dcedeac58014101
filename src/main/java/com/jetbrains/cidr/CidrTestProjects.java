/*
 * Maps each named test fixture to a slash-separated relative path string that is fixed when the
 * constant is built and returned unchanged by getPath. The enum keeps no other state and never
 * touches the file system, so a path is only as valid as its literal.
 */
package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;

public enum CidrTestProjects {
  SIMPLE_PROJECT("Simple/Simple.xcodeproj"),
  SIMPLE2_PROJECT("Simple2/Simple.xcodeproj"),
  SIMPLE_PACKAGE("basicLibrary"),
  MULTI_TARGET_PROJECT("MultiTargetProject/MultiTargetProject.xcodeproj"),
  EXTERNAL_DEPENDENCIES_PACKAGE("externalDependencies"),
  INCLUDE_SERIALIZATION_PROJECT("IncludeSerialization/IncludeSerialization.xcodeproj"),
  TWO_MODULES_PROJECT("TwoModules/TwoModules.xcodeproj"),
  SOURCE_KIT_ANNOTATOR_PROJECT("SourceKitAnnotator/SourceKitAnnotator.xcodeproj"),
  MULTI_PROJECT("MultiProject/MultiProject.xcodeproj"),
  RERUN_FAILED_TESTS_PROJECT("UnitTesting/RerunFailedTests/RerunFailedTests.xcodeproj"),
  TEST_CONFIGURATION_PROJECT("UnitTesting/TestConfiguration/TestConfiguration.xcodeproj"),
  /**
   * TEST_CONFIGURATION_PACKAGE names the directory that holds the TEST_CONFIGURATION_PROJECT
   * bundle; the XC_TEST_SWIFT_TESTS and QUICK pairs use the same layout, while
   * MODULES_READING_PACKAGE names a .swiftpm path beside its project instead.
   */
  TEST_CONFIGURATION_PACKAGE("UnitTesting/TestConfiguration"),
  XC_TEST_TESTS_PROJECT("UnitTesting/XCTestTests/XCTestTests.xcodeproj"),
  XC_TEST_SWIFT_TESTS_PROJECT("UnitTesting/XCTestSwiftTests/XCTestSwiftTests.xcodeproj"),
  XC_TEST_SWIFT_TESTS_PACKAGE("UnitTesting/XCTestSwiftTests"),
  MODULES_READING_PROJECT("ModulesReading/ModulesReading.xcodeproj"),
  MODULES_READING_PACKAGE("ModulesReading/ModulesReading.swiftpm"),
  OC_SWIFT_COCOA_PODS_RESOLVE_PROJECT("OCSwiftCocoaPodsModuleResolve/OCSwiftCocoaPodsModuleResolve.xcworkspace"),
  MODULE_DEPENDENCIES_PROJECT("ModuleDependencies/ModuleDependencies.xcodeproj"),
  SBH_PROJECT("SBH/SBH.xcodeproj"),
  SWIFT_COCOA_PODS_RESOLVE_PROJECT("SwiftCocoaPodsModuleResolve/SwiftCocoaPodsModuleResolve.xcworkspace"),
  /**
   * The bundle here has the same name as the MODULE_DEPENDENCIES_PROJECT one but sits in a
   * different directory, so a path cannot be derived from its constant's name.
   */
  TRANSITIVE_DEPENDENCIES_PROJECT("TransitiveModuleDependencies/ModuleDependencies.xcworkspace"),
  WITHOUT_TARGETS_PROJECT("RunConfigurations/WithoutTargets/WithoutTargets.xcodeproj"),
  IOS_APP_WITH_EXTENSIONS_PROJECT("IosAppWithExtension/IosAppWithExtension.xcodeproj"),
  DIFFERENT_MODULE_NAME_PROJECT("DifferentModuleName/DifferentModuleName.xcodeproj"),
  TWO_TARGETS_PROJECT("TwoTargetsProject/TwoTargetsProject.xcodeproj"),
  FILE_TYPES_PROJECT("FileTypes/FileTypes.xcodeproj"),
  /**
   * This is the only path with a space in it, so any code that splits paths on whitespace would
   * break it.
   */
  XCODE_DEBUG_PROJECT("debug project/debug.xcodeproj"),
  SWIFT_DEBUG_PROJECT("SwiftDebug/SwiftDebug.xcodeproj"),
  KIWI_PROJECT("UnitTesting/KiwiTests/KiwiTests.xcodeproj"),
  QUICK_PROJECT("UnitTesting/QuickTests/QuickTests.xcodeproj"),
  QUICK_PACKAGE("UnitTesting/QuickTests"),
  LOCALISED_STRINGS_PROJECT("LocalizedStrings/LocalizedStrings.xcodeproj"),
  OC_SWIFT_WITH_LOCAL_FRAMEWORK("OCSwiftWithLocalFramework/OCSwiftWithLocalFramework.xcodeproj")
  ;

  private final String myPath;

  /**
   * Enum constructors run only for the constants above, and each passes a non-null literal, so
   * getPath never returns null.
   */
  CidrTestProjects(@NotNull String path) {
    myPath = path;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }
}
