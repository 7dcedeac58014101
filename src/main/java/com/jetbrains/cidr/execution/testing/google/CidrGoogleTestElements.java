package com.jetbrains.cidr.execution.testing.google;

import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How Google Test test objects are named. Their suite and test names are parts of a
 * {@link CidrGoogleTestLinker} path ("suite:Math", "test:Adds"), so the test path is the linker
 * path, and the configuration name and pattern are the ones the linker gives.
 */
public final class CidrGoogleTestElements {
  private static final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> GENERATOR =
    (testObject) -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testObject) {
      @NotNull
      private CidrGoogleTestLinker getLinker() {
        return CidrGoogleTestLinker.create(getTestPath());
      }

      @Override
      public boolean isTest() {
        return getLinker().test != null;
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
    };

  private CidrGoogleTestElements() {
  }

  @NotNull
  public static Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return GENERATOR;
  }

  @NotNull
  public static CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suitePath, @Nullable String testPath) {
    return CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(suitePath, testPath, GENERATOR);
  }
}
