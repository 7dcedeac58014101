package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the tests of a framework are found in the code of one language, for navigation from the test
 * tree.
 */
public interface CidrTestLanguageSupport {
  /**
   * Whether tests are looked up in the framework's test index.
   */
  boolean usesTestIndexForNavigation();

  /**
   * The test object at the top of the given test path, or null when the code has none.
   */
  @Nullable
  CidrTestScopeElement getTopTestScopeElement(@NotNull String testPath,
                                              @NotNull String configurationName,
                                              @Nullable String metainfo,
                                              @NotNull Project project,
                                              @NotNull GlobalSearchScope scope,
                                              @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator);

  /**
   * Runs a location lookup where it cannot break on symbols that are not loaded yet.
   */
  @NotNull
  List<Location> getLocationSafe(@NotNull Project project, @NotNull Computable<List<Location>> findLocations);

  @NotNull
  ModificationTracker getLocationCacheModificationTracker(@NotNull Project project);
}
