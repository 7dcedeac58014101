package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationEditor;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrGoogleTestLanguageSupport implements GoogleTestLanguageSupport {
  private final CidrGoogleTestFramework myFramework;

  /**
   * The framework instance is fetched once here and reused by every method of this object.
   */
  public CidrGoogleTestLanguageSupport() {
    myFramework = CidrGoogleTestFramework.getInstance();
  }

  @Override
  public List<Location> getLocation(@NotNull String locationPath, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    // The lookup is handed to the updater as a supplier: the path is parsed by
    // CidrGoogleTestLinker, and its find path is searched within the given scope.
    return myFramework.getUpdater(project).getLocation(() -> {
      final CidrGoogleTestLinker test = CidrGoogleTestLinker.create(locationPath);
      final Collection<CidrTestScopeElement> collection = myFramework.collectTestObjects(test.getFindPath(), project, scope);

      if (collection.isEmpty()) {
        return Collections.emptyList();
      }

      // When several elements match, the one with the smallest sort index is chosen; get() cannot
      // fail because an empty result has already returned.
      CidrTestScopeElement scopeElement = collection.stream()
        .min(Comparator.comparingLong(CidrTestScopeElement::getSortIndex))
        .get();

      // If the chosen element's own test path differs from the requested path, a virtual element
      // is built for the exact requested path, still resolving to the found element's PSI through
      // the supplier.
      if (!locationPath.equals(scopeElement.getTestPath())) {
        scopeElement = CidrTestScopeElementImpl.createTestScopeElementForVirtualTestPath(
          locationPath, test.getConfigurationName(), scopeElement::getElement, myFramework.getGenerator());
      }

      // The prefix here is the same one returned by getProtocolPrefix.
      return Collections.singletonList(new CidrTestLocation(project, scopeElement, "gtest://"));
    });
  }

  @Override
  public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    // This is the same updater that performs the lookups in getLocation.
    return myFramework.getUpdater(project);
  }

  @Override
  public boolean hasTest(@NotNull Project project, @NotNull String pathToFind) {
    // The search passes a null scope, unlike getLocation, which restricts it to the caller's
    // scope.
    return CidrTestFrameworkBase.getFromSymbols(true, project, () -> !myFramework.collectTestObjects(pathToFind, project, null).isEmpty());
  }

  @Override
  public Collection<? extends CidrTestScopeElement> getElementsInFile(@NotNull PsiFile file) {
    return myFramework.getTestObjects(OCLanguageUtils.tryGetOCFile(file)).values();
  }

  @Override
  public Collection<String> collectAllSuiteNames(@NotNull Project project, @Nullable Condition<String> conditionForSuiteName) {
    return CidrTestWithScopeElementsRunConfigurationEditor.collectStringsFromProject(
      processor -> myFramework.consumeTestObjects(project, null, processor), project, pair -> {
        // Each suite name is parsed by the linker, and a missing suite part becomes the no-name
        // placeholder before the condition sees it, so unnamed suites are filtered and reported
        // under that placeholder.
        final String suiteName = getNonNullName(
          CidrGoogleTestLinker.create(StringUtil.notNullize(pair.first.getSuiteName())).suite);

        if (conditionForSuiteName == null || conditionForSuiteName.value(suiteName)) {
          pair.second.add(getNonNullName(suiteName));
        }
      });
  }

  @Contract(pure = true)
  @NotNull
  private static String getNonNullName(@Nullable String name) {
    return StringUtil.notNullize(name, CidrGoogleTestLinker.getNoName());
  }

  @Override
  public Set<String> collectTestsInSuite(@NotNull Project project, @NotNull String suitePart) {
    return CidrTestWithScopeElementsRunConfigurationEditor.collectStringsFromProject(
      processor -> myFramework.consumeTestObjects(project, null, processor), project, pair -> {
        final String suitePath = pair.first.getSuiteName();

        // The raw suite name is compared exactly, without the linker parsing done in
        // collectAllSuiteNames; Objects.equals also accepts objects whose suite name is null.
        if (Objects.equals(suitePart, suitePath)) {
          final String testPart = pair.first.getTestName();

          // Objects without a test name are skipped; otherwise the name is parsed, and a missing
          // test part becomes the no-name placeholder.
          if (testPart != null) {
            pair.second.add(getNonNullName(CidrGoogleTestLinker.create(testPart).test));
          }
        }
      });
  }

  @Override
  public boolean isIndexing(@NotNull Project project) {
    return myFramework.getUpdater(project).isIndexing();
  }

  @Override
  public boolean areSymbolsLoaded(@NotNull Project project) {
    return FileSymbolTablesCache.areSymbolsLoaded(project);
  }

  @NotNull
  @Override
  public String getProtocolPrefix() {
    return "gtest://";
  }

  @NotNull
  @Override
  public String getPatternSeparatorInCommandLine() {
    // Several test patterns are joined with a colon when put on the command line.
    return ":";
  }

  @Override
  public boolean isAvailable(@Nullable PsiFile file) {
    return myFramework.isAvailable(file);
  }

  @Override
  public CidrTestScopeElement findTestObject(PsiElement element) {
    return myFramework.findTestObject(element);
  }

  @NotNull
  @Override
  public GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return myFramework.getProjectSourcesScope(project);
  }
}
