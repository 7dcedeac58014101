// Stand-in for the host platform's TestFinderHelper: how close a test's name is to a class's name, and the order of the found classes.
package com.intellij.testIntegration;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class TestFinderHelper {
  private TestFinderHelper() {
  }

  /** How far a test's name is from the class's: the characters it adds; lower is closer. */
  public static int calcTestNameProximity(@NotNull String className, @NotNull String testName) {
    return Math.max(0, testName.length() - className.length());
  }

  /**
   * The class names a test's name may stand for: each run of its camel-case words, weighted by the
   * number of words kept; higher is closer ("FooBarTests" gives FooBar and Foo, Bar, BarTests ...).
   */
  public static @NotNull List<Pair<String, Integer>> collectPossibleClassNamesWithWeights(@NotNull String testName) {
    List<String> words = new ArrayList<>();
    int start = 0;
    for (int i = 1; i <= testName.length(); i++) {
      if (i == testName.length() || Character.isUpperCase(testName.charAt(i)) && !Character.isUpperCase(testName.charAt(i - 1))) {
        words.add(testName.substring(start, i));
        start = i;
      }
    }
    List<Pair<String, Integer>> result = new ArrayList<>();
    for (int from = 0; from < words.size(); from++) {
      for (int to = from + 1; to <= words.size(); to++) {
        if (to - from == words.size()) continue;
        result.add(Pair.create(String.join("", words.subList(from, to)), to - from));
      }
    }
    return result;
  }

  /**
   * The elements by weight, lowest first when ascending, else highest first; elements of one name
   * keep the order the comparator gives.
   */
  public static @NotNull List<PsiElement> getSortedElements(@NotNull List<? extends Pair<? extends PsiNamedElement, Integer>> elementsWithWeights,
                                                            boolean weightsAscending,
                                                            @NotNull Comparator<? super PsiElement> sameNameComparator) {
    List<Pair<? extends PsiNamedElement, Integer>> sorted = new ArrayList<>(elementsWithWeights);
    sorted.sort((p1, p2) -> {
      int byWeight = weightsAscending ? Integer.compare(p1.second, p2.second) : Integer.compare(p2.second, p1.second);
      if (byWeight != 0) return byWeight;
      String name1 = p1.first.getName();
      String name2 = p2.first.getName();
      int byName = name1 == null || name2 == null ? 0 : name1.compareTo(name2);
      return byName != 0 ? byName : sameNameComparator.compare(p1.first, p2.first);
    });
    List<PsiElement> result = new ArrayList<>();
    for (Pair<? extends PsiNamedElement, Integer> each : sorted) result.add(each.first);
    return result;
  }
}
