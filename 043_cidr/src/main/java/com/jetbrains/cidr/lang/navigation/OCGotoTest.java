/*
 * Mixin for navigation tests: an implementer supplies a project fixture and a doTest that takes a
 * source (file, offset) pair and the expected target pairs, and the default overloads turn flat
 * arguments for one or two targets into those pairs. Expected positions are resolved to the leaf
 * PSI element at the offset in a project subfile. Actual targets are sorted by text offset and
 * compared index by index with the expected ones by containing file name and text offset, so
 * expected pairs must be listed in that ascending-offset order.
 */
package com.jetbrains.cidr.lang.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.UsefulTestCase;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface OCGotoTest {
  CidrProjectFixture getProjectFixture();

  void doTest(Pair<String, Integer> source, Pair<String, Integer>... targets) throws Exception;

  default void doTest(
    final String sourceFileName,
    final int sourceOffset,
    final String targetFileName,
    final int targetOffset) throws Exception {
    doTest(
      new Pair<String, Integer>(sourceFileName, sourceOffset),
      new Pair<String, Integer>(targetFileName, targetOffset)
    );
  }

  default void doTest(
    final String sourceFileName,
    final int sourceOffset,
    final String targetFile1Name,
    final int target1Offset,
    final String targetFile2Name,
    final int target2Offset) throws Exception {
    doTest(
      new Pair<String, Integer>(sourceFileName, sourceOffset),
      new Pair<String, Integer>(targetFile1Name, target1Offset),
      new Pair<String, Integer>(targetFile2Name, target2Offset)
    );
  }

  @NotNull
  default PsiElement findElement(
    final String fileName,
    final int offset,
    final Project project) {
    final VirtualFile sourceFile = getProjectFixture().findProjectSubFile(fileName);
    // Each lookup step asserts non-null, so a wrong file name or an offset with no element fails
    // the test here rather than later.
    UsefulTestCase.assertNotNull(sourceFile);

    final PsiFile sourcePsiFile = PsiManager.getInstance(project).findFile(sourceFile);
    UsefulTestCase.assertNotNull(sourcePsiFile);

    final PsiElement expectedTargetElement = sourcePsiFile.findElementAt(offset);
    UsefulTestCase.assertNotNull(expectedTargetElement);
    return expectedTargetElement;
  }

  default void assertTargetSymbols(
    @NotNull Collection<? extends OCSymbol> targets,
    @NotNull Pair<String, Integer>[] expectedTargets) {
    final Project project = getProjectFixture().getProject();

    // Each symbol is mapped to its definition element in the project before the positional
    // comparison.
    final List<PsiElement> targetElements = targets.stream()
      .map(s -> s.locateDefinition(project))
      .collect(Collectors.toList());
    assertTargets(targetElements, expectedTargets);
  }

  default void assertTargets(
    @NotNull List<PsiElement> targets,
    @NotNull Pair<String, Integer>[] expectedTargets) {
    // Sorts the caller's list in place by offset alone, regardless of file: actual targets at
    // offset 40 in a.h and 12 in b.cpp compare as b.cpp first, so the expected array must also
    // list b.cpp first.
    Collections.sort(targets, Comparator.comparingInt(PsiElement::getTextOffset));

    final Project project = getProjectFixture().getProject();

    // Counts must match before the pairwise loop, which indexes both arrays by the same i.
    UsefulTestCase.assertEquals(targets.size(), expectedTargets.length);
    for (int i = 0; i < targets.size(); i++) {
      final PsiElement expectedTarget = findElement(
        expectedTargets[i].first,
        expectedTargets[i].second,
        project
      );

      final PsiElement actualTarget = targets.get(i);
      UsefulTestCase.assertEquals("Target mismatch",
                   actualTarget.getContainingFile().getName(),
                   expectedTarget.getContainingFile().getName()
      );
      // Offsets are compared instead of element identity, so an expected leaf token can match a
      // larger definition element whose text offset points to the same position.
      UsefulTestCase.assertEquals("Target mismatch",
                   actualTarget.getTextOffset(),
                   expectedTarget.getTextOffset()
      );
    }
  }
}
