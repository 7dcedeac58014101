/*
 * Answers the test-language queries for Boost tests by handing them to the Boost framework
 * instance. The protocol prefix and command-line separator come from that framework. The top test
 * element of a path is the collected test object with the lowest sort index. Location lookups run
 * through the framework's updater for the project, and that same updater serves as the location
 * cache's modification tracker. A second, language-free instance overrides four lookups to do
 * without the index: it reports no top element, runs location searches directly and gives a
 * tracker that never changes.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds Boost tests in C/C++ code through the Boost framework's test index.
 */
public class BoostTestLanguageSupport implements CidrTestLanguageSupport {
  /**
   * The class has no instance fields, so this one object serves every caller of getInstance.
   */
  private static final BoostTestLanguageSupport INSTANCE = new BoostTestLanguageSupport();

  /**
   * The lookup used when the language's own one finds nothing: without a language there is no code
   * to find the test in.
   */
  public static final CidrTestLanguageSupport ourLanguageFreeService = new BoostTestLanguageSupport() {
    @Override
    public boolean usesTestIndexForNavigation() {
      // Navigation here does not consult the test index, which fits the null top element below.
      return false;
    }

    @Nullable
    @Override
    public CidrTestScopeElement getTopTestScopeElement(@NotNull String testPath,
                                                       @NotNull String configurationName,
                                                       @Nullable String metainfo,
                                                       @NotNull Project project,
                                                       @NotNull GlobalSearchScope scope,
                                                       @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
      // With no language there are no indexed test objects to pick from, so every path gives null.
      return null;
    }

    @NotNull
    @Override
    public List<Location> getLocationSafe(@NotNull Project project, @NotNull Computable<List<Location>> findLocations) {
      // The search runs right away on the calling thread, not through the framework's updater.
      return findLocations.compute();
    }

    @NotNull
    @Override
    public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
      // Caches keyed on this tracker are never invalidated by it.
      return ModificationTracker.NEVER_CHANGED;
    }
  };

  @NotNull
  public static BoostTestLanguageSupport getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getProtocolPrefix() {
    // The prefix is taken from the Boost framework, so this value and the framework's own cannot
    // differ.
    return CidrBoostTestFramework.getInstance().getProtocolPrefix();
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    return CidrBoostTestFramework.getInstance().getPatternSeparatorInCommandLine();
  }

  @Override
  public boolean usesTestIndexForNavigation() {
    // The default lookup navigates through the Boost test index.
    return true;
  }

  /**
   * Of the indexed tests at or under the path, the first one in the source.
   */
  @Nullable
  @Override
  public CidrTestScopeElement getTopTestScopeElement(@NotNull String testPath,
                                                     @NotNull String configurationName,
                                                     @Nullable String metainfo,
                                                     @NotNull Project project,
                                                     @NotNull GlobalSearchScope scope,
                                                     @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    Collection<CidrTestScopeElement> found = CidrBoostTestFramework.getInstance().collectTestObjects(testPath, project, scope);
    // The element with the smallest sort index is chosen: indices 40 and 12 give the one at 12,
    // and an element that keeps the default index of -1 comes before both. An empty collection
    // gives null.
    return found.stream().min(Comparator.comparingLong(CidrTestScopeElement::getSortIndex)).orElse(null);
  }

  @NotNull
  @Override
  public List<Location> getLocationSafe(@NotNull Project project, @NotNull Computable<List<Location>> findLocations) {
    // Unlike the language-free instance, the search goes through the framework's updater for the
    // project rather than running directly.
    return CidrBoostTestFramework.getInstance().getUpdater(project).getLocation(findLocations);
  }

  @NotNull
  @Override
  public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    // The updater that runs location searches is also the tracker, so cached locations are tied to
    // its changes.
    return CidrBoostTestFramework.getInstance().getUpdater(project);
  }
}
