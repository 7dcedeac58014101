/*
 * Answers Google Test queries about a project by walking the framework's test objects: whether a
 * given suite and test exist, which suite names are present, and which tests belong to a suite.
 * Names are brought to a common form either by building a scope element through
 * CidrGoogleTestElements or by splitting them with CidrGoogleTestLinker.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkLanguageSupport;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrGoogleTestLanguageSupport extends CidrTestFrameworkLanguageSupport implements GoogleTestLanguageSupport
{
  public CidrGoogleTestLanguageSupport()
  {
    super(CidrGoogleTestFramework.getInstance());
  }

  @Override
  public boolean hasTestElement(@NotNull Project project, @Nullable String suite, @Nullable String test)
  {
    // The suite and test are turned into a test path in the same form that
    // generateVirtualTestScopeElement produces, so the lookup compares like with like.
    String pathToFind =
      CidrGoogleTestElements.createTestScopeElementForSuiteAndTest(suite, test).getTestPath();

    // The search runs through getFromSymbols with true as its first argument; any non-empty result
    // means the test exists.
    return CidrTestFrameworkBase.getFromSymbols(true, project, () ->
    {
      return !myFramework.collectTestObjects(pathToFind, project, null).isEmpty();
    });
  }

  @Override
  public @NotNull Set<String> collectAllSuiteNames(@NotNull Project project, @Nullable Condition<String> conditionForSuiteName)
  {
    return CidrTestWithScopeElementsRunConfigurationEditor.collectStringsFromProject(fun -> myFramework.consumeTestObjects(project, null, fun), project, (pair) ->
    {
      var suite = ((CidrTestScopeElement)pair.first).getSuiteName();
      // A null suite becomes an empty string before parsing, and the filter is applied to the
      // linker's suite part rather than to the raw suite name.
      final var linker = CidrGoogleTestLinker.create(StringUtil.notNullize(suite));
      final var linkerSuiteName = CidrGoogleTestLinker.getNonNullName(linker.suite);

      if (conditionForSuiteName == null || conditionForSuiteName.value(linkerSuiteName))
      {
        pair.second.add(CidrGoogleTestLinker.getNonNullName(linkerSuiteName));
      }
    });
  }

  @Override
  public @NotNull Set<String> collectTestsInSuite(@NotNull Project project, @Nullable String suiteName)
  {
    // Passing a null test yields the path form of the suite alone, which is then compared with
    // each element's suite name.
    String suiteNameToMatch = CidrGoogleTestElements.createTestScopeElementForSuiteAndTest(suiteName, null).getTestPath();

    return CidrTestWithScopeElementsRunConfigurationEditor.collectStringsFromProject(fun -> myFramework.consumeTestObjects(project, null, fun), project, pair ->
    {
      final String suiteFromPair = pair.first.getSuiteName();
      if (Objects.equals(suiteNameToMatch, suiteFromPair))
      {
        var test = ((CidrTestScopeElement)pair.first).getTestName();
        // Elements without a test name are skipped; the rest contribute only the linker's test
        // part, not the full name.
        if (test != null)
        {
          final CidrGoogleTestLinker linker = CidrGoogleTestLinker.create(test);
          pair.second.add(CidrGoogleTestLinker.getNonNullName(linker.test));
        }
      }
    });
  }
}
