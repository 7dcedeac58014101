package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How Boost test objects are named: the path is the suites and the test joined by "/", as
 * --run_test takes it; a template test case ("name&lt;&gt;") runs for all its types ("name*").
 */
public final class CidrBoostTestElements {
  private static final Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> GENERATOR =
    (testObject) -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testObject) {
      @NotNull
      @Override
      public String getPattern() {
        return StringUtil.replace(getTestPath(), CidrBoostTestLocationProvider.TYPED_TEXT_SUFFIX, "*");
      }

      @NotNull
      @Override
      public String getConfigurationName() {
        List<String> parts = CidrTestScopeElementImpl.splitPath(getTestPath());
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1);
      }
    };

  private CidrBoostTestElements() {
  }

  @NotNull
  public static Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> getGenerator() {
    return GENERATOR;
  }

  @NotNull
  public static CidrTestScopeElement createTestScopeElementForSuiteAndTest(@Nullable String suitePath, @Nullable String testName) {
    return CidrTestScopeElementImpl.createTestScopeElementForSuiteAndTest(suitePath, testName, GENERATOR);
  }
}
