/*
 * Adapts one framework object to the language-support interface. The protocol prefix and separator
 * are passed straight through, and lookup by test path goes to the framework's
 * `collectTestObjects`. Location lookups and their cache tracker are both served by the
 * framework's per-project updater, so they stay tied to the same test list.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the tests of a framework through the framework's own test index: the indexed tests of a
 * path, with locations cached until the framework's test list changes.
 */
public abstract class CidrTestFrameworkLanguageSupport implements CidrTestLanguageSupport {
  /**
   * The single delegate of every method here; it is fixed at construction.
   */
  @NotNull protected final CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> myFramework;

  protected CidrTestFrameworkLanguageSupport(@NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework) {
    myFramework = framework;
  }

  @NotNull
  @Override
  public String getProtocolPrefix() {
    return myFramework.getProtocolPrefix();
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    return myFramework.getPatternSeparatorInCommandLine();
  }

  @Override
  public boolean usesTestIndexForNavigation() {
    // Always true here, unlike the interface default of false.
    return true;
  }

  @NotNull
  @Override
  public Collection<CidrTestScopeElement> findTestScopeElementsSync(@NotNull String testPath,
                                                                    @NotNull String configurationName,
                                                                    @Nullable String metainfo,
                                                                    @NotNull Project project,
                                                                    @NotNull GlobalSearchScope scope,
                                                                    @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    // Builds a new list, typed as the interface requires, from the framework's result. Only the
    // path, project and scope are passed on.
    return new ArrayList<>(myFramework.collectTestObjects(testPath, project, scope));
  }

  @NotNull
  @Override
  public List<Location> getLocationSafe(@NotNull Project project, @NotNull Computable<List<Location>> findLocations) {
    // The updater runs the given computation, so lookups go through the same object whose changes
    // invalidate them.
    return myFramework.getUpdater(project).getLocation(findLocations);
  }

  @NotNull
  @Override
  public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    // The updater itself is the tracker, so its modification count is what marks cached locations
    // as stale.
    return myFramework.getUpdater(project);
  }
}
