/*
 * Gives Catch test objects a shared generator whose configuration name and run pattern come from
 * parsing the test path with CidrCatchTestLinker.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import org.jetbrains.annotations.NotNull;

/**
 * How Catch test objects are named: the path is the test case name (sections follow in brackets),
 * the configuration name and the pattern come from {@link CidrCatchTestLinker}.
 */
public final class CidrCatchTestElements {
  /**
   * One stateless instance serves all test objects; each call wraps the object it is given.
   */
  private static final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> GENERATOR =
    (testObject) -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testObject) {
      @NotNull
      private CidrCatchTestLinker getLinker() {
        // Here getTestPath() resolves to the override below, so non-virtual holders are parsed
        // from their test name and not from the default path.
        return CidrCatchTestLinker.create(getTestPath());
      }

      @NotNull
      @Override
      public String getConfigurationName() {
        return getLinker().getConfigurationName();
      }

      @NotNull
      @Override
      public String getPattern() {
        return getLinker().getPatternForCommandLine();
      }

      @NotNull
      @Override
      public String getTestPath() {
        // A null test name falls back to the placeholder, so the linker is never handed null.
        return myOwner.isVirtualPathHolder()
               ? super.getTestPath()
               : StringUtil.notNullize(myOwner.getTestName(), CidrCatchTestConstants.NULL_TEST_PRESENTATION_NAME);
      }
    };

  private CidrCatchTestElements() {
  }

  @NotNull
  public static Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return GENERATOR;
  }
}
