package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Function;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the tests of a framework are found in the code of one language, for navigation from the test
 * tree.
 */
public interface CidrTestLanguageSupport {
  /**
   * The prefix ("gtest://", ...) of the locations of the framework's tests.
   */
  @NotNull
  String getProtocolPrefix();

  /**
   * What joins several test patterns in one command-line filter.
   */
  @NotNull
  String getPatternSeparatorInCommandLine();

  /**
   * Whether tests are looked up in the framework's test index; without one they are found by
   * {@link #findTestScopeElementsSync}.
   */
  default boolean usesTestIndexForNavigation() {
    return false;
  }

  /**
   * The test objects at or under the given test path.
   */
  @NotNull
  default Collection<CidrTestScopeElement> findTestScopeElementsSync(@NotNull String testPath,
                                                                     @NotNull String configurationName,
                                                                     @Nullable String metainfo,
                                                                     @NotNull Project project,
                                                                     @NotNull GlobalSearchScope scope,
                                                                     @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    return Collections.emptyList();
  }

  /**
   * The test object at the top of the given test path (the first one in the source), or null when
   * the code has none.
   */
  @Nullable
  default CidrTestScopeElement getTopTestScopeElement(@NotNull String testPath,
                                                      @NotNull String configurationName,
                                                      @Nullable String metainfo,
                                                      @NotNull Project project,
                                                      @NotNull GlobalSearchScope scope,
                                                      @NotNull Function<CidrTestScopeElementImpl, CidrTestScopeElementImpl.AbstractPropertiesGenerator> generator) {
    return findTestScopeElementsSync(testPath, configurationName, metainfo, project, scope, generator).stream()
      .min(Comparator.comparingLong(CidrTestScopeElement::getSortIndex)).orElse(null);
  }

  @NotNull
  default GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /**
   * Whether the file holds tests of the framework.
   */
  default boolean isAvailable(@Nullable PsiFile file) {
    return file != null && !getElementsInFile(file).isEmpty();
  }

  /**
   * The test object the element stands for, or null when it is none.
   */
  @Nullable
  default CidrTestScopeElement findTestObject(@Nullable PsiElement element) {
    return null;
  }

  @NotNull
  default Collection<CidrTestScopeElement> getElementsInFile(@NotNull PsiFile file) {
    return Collections.emptyList();
  }

  default boolean isIndexing(@NotNull Project project) {
    return false;
  }

  default boolean areSymbolsLoaded(@NotNull Project project) {
    return FileSymbolTablesCache.areSymbolsLoaded(project);
  }

  /**
   * Runs a location lookup where it cannot break on symbols that are not loaded yet.
   */
  @NotNull
  List<Location> getLocationSafe(@NotNull Project project, @NotNull Computable<List<Location>> findLocations);

  @NotNull
  ModificationTracker getLocationCacheModificationTracker(@NotNull Project project);
}
