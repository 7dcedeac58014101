/*
 * Editor for Boost test run configurations, adding completion for hierarchical suite names. The
 * suite adapter walks the project's test scope elements, records each suite's full name in a
 * shared set and offers the split name segments as completion values. When completion starts,
 * getPrefix splits the typed text into a base suite (stored in a field) and a prefix.
 * SuitePrefixMatcher then keeps a candidate only if base plus candidate is a recorded full name.
 * The set and the base field are accessed while holding the set's lock. The editor also validates
 * the suite, lists tests in the chosen suite and offers only executable targets.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;
import com.jetbrains.cidr.lang.OCTestFramework;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrBoostTestRunConfigurationEditor<BC extends CidrBuildConfiguration,
  TARGET extends CidrBuildTarget<BC>,
  CONFIGURATION extends CidrRunConfiguration<BC,TARGET>,
  BCH extends CidrBuildConfigurationHelper<BC,TARGET>>
  extends CidrTestWithScopeElementsRunConfigurationEditor<BC,TARGET,CONFIGURATION,BCH> {

  /**
   * Written by getPrefix and read by SuitePrefixMatcher. While it is still null, the matcher
   * rejects every name.
   */
  private volatile String myBaseSuite;

  public CidrBoostTestRunConfigurationEditor(@NotNull Project project, @NotNull BCH configHelper) {
    super(project, configHelper, OCTestFramework.getInstance(CidrBoostTestFramework.class));
  }

  @Override
  protected boolean hasOutOfSuiteTests() {
    return true;
  }

  /**
   * Full suite names seen during collection, and also the lock that pairs reads of this set with
   * updates of myBaseSuite.
   */
  private final Set<String> mySuiteFullNames = new HashSet<>();

  private class SuitePrefixMatcher extends PrefixMatcher {

    SuitePrefixMatcher(String prefix) {
      super(prefix);
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
      synchronized (mySuiteFullNames) {
        return myBaseSuite != null &&
               !name.equals(getPrefix()) &&
               StringUtil.startsWith(name, getPrefix()) &&
               mySuiteFullNames.contains(myBaseSuite + name);
      }
    }

    @NotNull
    @Override
    public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
      return new SuitePrefixMatcher(prefix);
    }
  }

  @Override
  protected @NotNull MyOCFieldAdapter createSuiteAdapter() {
    return new MyOCFieldAdapter() {
      @Override
      public @NotNull Collection<String> collectValuesFromProject(@NotNull Project project, @Nullable Condition<String> conditionForSuiteName) {
        // p.first is the visited element and p.second the result set. Test elements are skipped,
        // and a null suite name is recorded as an empty string.
        Set<String> suiteNames = collectStringsFromProject(myProject, p -> {
          CidrTestScopeElement element = p.first;
          if (element.isTest()) return;
          String fullName = StringUtil.notNullize(element.getSuiteName());
          synchronized (mySuiteFullNames) {
            mySuiteFullNames.add(fullName);
          }
          // Offering segments rather than full names lets completion go one level at a time. The
          // matcher uses the base suite to filter out segments from other branches.
          p.second.addAll(StringUtil.split(fullName, CidrTestScopeElement.SEPARATOR, true, true));
        });
        return suiteNames;
      }

      @Contract(pure = true)
      @Override
      public @NotNull PrefixMatcher createPrefixMatcher(@NotNull String prefix) {
        return new SuitePrefixMatcher(prefix);
      }

      // Text up to the last '/' becomes the base suite, the rest is the completion prefix.
      @Override
      public @NotNull String getPrefix(@NotNull String text, int offset) {
        synchronized (mySuiteFullNames) {
          // With no '/' before the offset, lastIndexOf gives -1, so the base becomes empty.
          // Example: "Outer/In" at offset 8 gives index 6, base "Outer/" and prefix "In".
          int prefixIndex = text.substring(0,offset).lastIndexOf('/') + 1;
          myBaseSuite = text.substring(0, prefixIndex);
          return text.substring(prefixIndex, offset);
        }
      }
    };
  }

  @Override
  public boolean isValidSuiteName() {
    // The lookup runs through getFromSymbols. A null suite text is accepted as valid without any
    // lookup.
    return CidrTestFrameworkBase.getFromSymbols(true, myProject, () -> {
      final String suite = getTestSuiteText();
      return suite == null || CidrBoostTestFramework.getInstance().findTestObject(suite, myProject, null) != null;
    });
  }

  @NotNull
  @Override
  public Set<String> collectSuiteTests() {
    final String suite = getTestSuiteText();

    // Only elements whose suite name equals the field text exactly contribute. When both are null,
    // Objects.equals still matches them.
    final var tests = collectStringsFromProject(myProject, p -> {
      final String s = p.first.getSuiteName();
      if (Objects.equals(suite, s)) {
        final var test = p.first.getTestName();
        if (test != null) {
          p.second.add(test);
        }
      }
    });
    return tests;
  }

  @Override
  protected @NotNull List<TARGET> getTargets() {
   // Only executable targets are offered, since other targets cannot run tests.
   return ContainerUtil.filter(super.getTargets(), t -> t.isExecutable());
  }

  @Override
  protected @NlsContexts.HintText String getSuitePlaceholder() {
    return CidrExecutionBundle.message("test.allTestSuites");
  }

  @Override
  protected @NlsContexts.Tooltip String getSuitesTipMessage() {
    // This tip comes from the Boost bundle, while the labels and placeholders come from the shared
    // execution bundle.
    return CidrBoostBundle.message("boost.testSuitesTip");
  }

  @Override
  protected @NlsContexts.Label String getTestFieldLabelName() {
    return CidrExecutionBundle.message("test.configuration.test");
  }

  @Override
  protected @NlsContexts.Label String getSuiteFieldLabelName() {
    return CidrExecutionBundle.message("test.configuration.suite");
  }

  @Override
  protected @NlsContexts.StatusText String getAllTestsMessage() {
    return CidrExecutionBundle.message("test.allTestsInSuite");
  }
}
