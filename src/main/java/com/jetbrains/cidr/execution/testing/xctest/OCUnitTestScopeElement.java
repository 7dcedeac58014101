/*
 * Holds a test scope made of an optional suite name, an optional test name and a Swift flag.
 * createFromPath parses a path such as "Suite/test" or "Suite/test()" into these parts. getPattern
 * turns them back into "All", "Suite" or "Suite/test", and getConfigurationName passes all three
 * values on to OCTestCommonUtil.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnitTestScopeElement extends CidrTestScopeElementImpl {
  private final boolean myIsSwiftTest;

  public OCUnitTestScopeElement(@Nullable String suiteName, @Nullable String testName) {
    // Without an explicit flag the element is treated as non-Swift.
    this(suiteName, testName, false);
  }

  public OCUnitTestScopeElement(@Nullable String suiteName, @Nullable String testName, final boolean isSwiftTest) {
    super(suiteName, testName);
    myIsSwiftTest = isSwiftTest;
  }

  @Override
  @Nullable
  public String getConfigurationName() {
    return OCTestCommonUtil.getConfigurationName(mySuiteName, myTestName, myIsSwiftTest);
  }

  @NotNull
  public static OCUnitTestScopeElement createFromPath(@NotNull final String path) {
    final List<String> pieces = splitPath(path);

    final String suiteName = pieces.get(0).trim();
    // A path with a single piece, e.g. "MySuite", yields a suite-only scope with no test name.
    if(pieces.size() == 1) {
      return new OCUnitTestScopeElement(suiteName, null);
    }

    final String testName = pieces.get(1).trim();
    // A trailing "()" marks a Swift test: "MySuite/testFoo()" gives test name "testFoo" with
    // isSwift true.
    final boolean isSwift = testName.endsWith("()");
    return new OCUnitTestScopeElement(suiteName, isSwift ? testName.substring(0, testName.length() - 2) : testName, isSwift);
  }

  @Override
  @NotNull
  public String getPattern() {
    // The stripped "()" is not restored here, so "MySuite/testFoo()" comes back as
    // "MySuite/testFoo".
    if(mySuiteName == null) {
      return "All";
    }
    if(myTestName == null) {
      return mySuiteName;
    }
    return mySuiteName + "/" + myTestName;
  }
}
