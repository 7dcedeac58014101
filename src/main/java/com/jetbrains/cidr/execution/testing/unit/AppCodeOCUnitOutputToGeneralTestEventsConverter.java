/*
 * Converts xctest output to test events for Xcode test runs, overriding only how a printed suite
 * or test name is mapped to a test object.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCTestCommonUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitConsoleProperties;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitOutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The xctest output converter of Xcode test runs: a suite printed in the output is looked up among
 * the project's XCTest test objects by its location.
 */
public class AppCodeOCUnitOutputToGeneralTestEventsConverter extends OCUnitOutputToGeneralTestEventsConverter {
  public AppCodeOCUnitOutputToGeneralTestEventsConverter(@NotNull OCUnitConsoleProperties properties,
                                                         @NotNull String testFrameworkName,
                                                         @NotNull TestConsoleProperties consoleProperties) {
    super(properties, testFrameworkName, consoleProperties);
  }

  @Override
  public @Nullable OCUnitTestObject findTestObject(@NotNull String name, @NotNull Project project) throws IndexNotReadyException {
    // The name is turned into a test location path and looked up in the project's XCTest test
    // objects with no scope. The first match is returned, or null when none matches. The lookup
    // can throw IndexNotReadyException while indexing is running.
    return ContainerUtil.getFirstItem(XCTestFramework.collectTestObjects(OCTestCommonUtil.getLocation(name, null), project, null));
  }
}
