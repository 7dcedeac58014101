/*
 * Navigates in both directions between Objective-C classes and the XCTest classes that test them.
 * A PSI element is first resolved to its enclosing class declaration and kept only if its test
 * status matches the requested direction. findClasses then scans every top-level class symbol in
 * the project, scoring each with a direction-specific weighter and keeping only symbols with a
 * weight and the opposite test status. Survivors are mapped to their definitions and sorted by
 * weight, with ties broken by category name and Xcode target membership. Each call builds its own
 * map, so calls share no state.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testIntegration.TestFinder;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.unit.XCTestFramework;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCTestFinder implements TestFinder {
  @Override
  @Nullable
  public OCClassDeclaration findSourceElement(@NotNull PsiElement from) {
    // Passing false as the strict flag means the element itself counts when it is already a class
    // declaration.
    return PsiTreeUtil.getParentOfType(from, OCClassDeclaration.class, false);
  }

  @Nullable
  private OCClassDeclaration findClassSymbol(@NotNull PsiElement element, boolean test) {
    OCClassDeclaration clazz = findSourceElement(element);
    boolean isTest = false;
    if (clazz != null) {
      isTest = XCTestFramework.findTestObject(clazz) != null;
    }
    // When no class encloses the element, isTest stays false and clazz is null, so the result is
    // null for either value of test.
    return isTest == test ? clazz : null;
  }

  @Override
  @NotNull
  public Collection<PsiElement> findTestsForClass(@NotNull PsiElement element) {
    OCClassDeclaration clazz = findClassSymbol(element, false);
    if (clazz == null) {
      List list = Collections.emptyList();
      return list;
    }
    final String clazzName = clazz.getName();
    // Matches any name that contains the class name, so for Foo both FooTests and MyFooSpec
    // qualify.
    final Pattern pattern = Pattern.compile(".*" + clazzName + ".*");
    Collection collection = findClasses(element, true,
                                        (NullableFunction<OCClassSymbol, Integer>)symbol -> {
                                          String name = symbol.getName();
                                          // A null weight tells findClasses to drop the symbol, so
                                          // only matching names reach the proximity score.
                                          return pattern.matcher(name).matches() ? TestFinderHelper.calcTestNameProximity(clazzName, name)
                                                                                 : null;
                                        });
    return collection;
  }

  @Override
  @NotNull
  public Collection<PsiElement> findClassesForTest(@NotNull PsiElement element) {
    OCClassDeclaration clazz = findClassSymbol(element, true);
    if (clazz == null) {
      List<PsiElement> list = Collections.emptyList();
      return list;
    }
    // Candidate class names derived from the test name become map keys with their weights; a
    // symbol whose name is not a key gets null from get and is dropped.
    final Map<String, Integer> namesWithWeights = ContainerUtil.map2Map(TestFinderHelper.collectPossibleClassNamesWithWeights(clazz.getName()));
    Collection collection = findClasses(element, false, new NullableFunction<OCClassSymbol, Integer>() {
      @Override
      public Integer fun(OCClassSymbol symbol) {
        return namesWithWeights.get(symbol.getName());
      }
    });
    return collection;
  }

  private static Collection<PsiElement> findClasses(final PsiElement originalElement,
                                                    final boolean tests,
                                                    final NullableFunction<OCClassSymbol, Integer> weighter) {
    // The first weight recorded for a key wins, because the containsKey check below skips later
    // visits.
    final Map<OCClassSymbol, Integer> symbolsAndWeights = new HashMap<OCClassSymbol, Integer>();
    final Project project = originalElement.getProject();
    OCGlobalProjectSymbolsCache.processTopLevelSymbols(project, given -> {
      OCSymbol symbol = given;
      // Only full class definitions are scored; other symbol kinds and forward declarations are
      // skipped, and returning true keeps the scan going.
      if (!(symbol instanceof OCClassSymbol)) return true;
      if (symbol.isPredeclaration()) return true;

      OCClassSymbol classSymbol = (OCClassSymbol)symbol;
      if (symbolsAndWeights.containsKey(classSymbol)) return true;

      Integer weight = weighter.fun(classSymbol);
      // The weight is checked before the test-class lookup, so names the weighter rejects never
      // reach XCTestFramework.
      if (weight == null) return true;
      // Keeps only symbols whose test status equals the requested one, so findTestsForClass sees
      // only test classes.
      if (tests != XCTestFramework.isTestClassOrStruct(classSymbol, project)) return true;
      // prefer the implementation over the interface when there is one
      symbol = classSymbol.getImplementation(project);
      if (symbol == null) symbol = classSymbol;

      // The key may be the implementation symbol rather than the one visited, so the same class
      // can be reached through either symbol.
      symbolsAndWeights.put((OCClassSymbol)symbol, weight);
      return true;
    }, null);

    Function<Map.Entry<OCClassSymbol, Integer>, Pair<? extends PsiNamedElement, Integer>> mapping =
      new Function<Map.Entry<OCClassSymbol, Integer>, Pair<? extends PsiNamedElement, Integer>>() {
        @Override
        public Pair<? extends PsiNamedElement, Integer> fun(Map.Entry<OCClassSymbol, Integer> entry) {
          OCClassSymbol symbol = entry.getKey();
          // Symbols whose definition cannot be located, or whose definition is not a named
          // element, become null and are removed by mapNotNull.
          PsiElement element = symbol.locateDefinition(project);
          return element instanceof PsiNamedElement ? Pair.create((PsiNamedElement)element, entry.getValue()) : null;
        }
      };
    return sortByRelevanceCategoriesTargets(originalElement, tests, ContainerUtil.mapNotNull(symbolsAndWeights.entrySet(), mapping));
  }

  @NotNull
  private static List<PsiElement> sortByRelevanceCategoriesTargets(@NotNull final PsiElement originalElement,
                                                                   final boolean tests,
                                                                   @NotNull List<Pair<? extends PsiNamedElement, Integer>> elements) {
    // Builds three target lists used for tie-breaking: every target, the targets containing the
    // original file, and every target of the project files those targets belong to.
    final XcodeMetaData metaData = XcodeMetaData.getInstance(originalElement.getProject());
    final List<PBXTarget> allTargets = metaData.getTargets(PBXProjectFile.COMPARATOR, null);
    final List<PBXTarget> originalTargets = metaData.getTargetsForFile(originalElement.getContainingFile().getVirtualFile(), null);
    final List<PBXTarget> projectProjectsTargets = new SmartList<>();
    for (PBXTarget eachOriginalTarget : originalTargets) {
      projectProjectsTargets.addAll(eachOriginalTarget.getFile().getTargets(null));
    }

    // same-name ties: order by category, then by targets of the original file, its projects, and all targets
    List sortedElements = TestFinderHelper.getSortedElements(elements, tests, new Comparator<PsiElement>() {
      @Override
      public int compare(PsiElement o1, PsiElement o2) {
        // Category names are compared only when both elements are class declarations; otherwise
        // ordering falls straight to target proximity.
        OCClassSymbol c1 = o1 instanceof OCClassDeclaration ? ((OCClassDeclaration)o1).getSymbol() : null;
        OCClassSymbol c2 = o2 instanceof OCClassDeclaration ? ((OCClassDeclaration)o2).getSymbol() : null;
        if (c1 != null && c2 != null) {
          int result = Comparing.compare(c1.getCategoryName(), c2.getCategoryName());
          if (result != 0) return result;
        }

        List<PBXTarget> targets1 = metaData.getTargetsForFile(o1.getContainingFile().getVirtualFile(), null);
        List<PBXTarget> targets2 = metaData.getTargetsForFile(o2.getContainingFile().getVirtualFile(), null);

        // Example: with originalTargets [A, B], an element in B gets index 1 and one in no listed
        // target gets 2, so the result is -1 and the first element sorts earlier.
        int result = firstIndex(originalTargets, targets1) - firstIndex(originalTargets, targets2);
        if (result != 0) return result;

        result = firstIndex(projectProjectsTargets, targets1) - firstIndex(projectProjectsTargets, targets2);
        if (result != 0) return result;

        return firstIndex(allTargets, targets1) - firstIndex(allTargets, targets2);
      }
    });
    return sortedElements;
  }

  /**
   * Returns the position in `in` of the first item of `of` that occurs there, following the order
   * of `of` rather than taking the smallest index; for in [A, B] and of [B, A] it returns 1. When
   * nothing matches it returns in.size(), so elements outside the list sort last.
   */
  private static int firstIndex(@NotNull List in, @NotNull List of) {
    for (Object eachOf : of) {
      int i = in.indexOf(eachOf);
      if (i != -1) return i;
    }
    return in.size();
  }

  @Override
  public boolean isTest(@NotNull PsiElement element) {
    // An element counts as a test only when its enclosing class is a test class.
    return findClassSymbol(element, true) != null;
  }
}
