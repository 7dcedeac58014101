/*
 * Highlight-usages tests: the input text carries a caret and <s>...</s> spans around every
 * expected usage. The tags are stripped, the file is configured, the single usage target at the
 * caret is resolved to its PSI element, and IdentifierHighlighterPass returns two collections of
 * ranges for it. Those ranges are rendered back into the file text as <s> tags and compared with
 * the input minus the caret, so the spans written in the test are the expected result. Symbol
 * tables are built only for used symbols.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.codeInsight.daemon.impl.IdentifierHighlighterPass;
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.usages.UsageTarget;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.search.usages.OCUsageTargetProvider;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class OCHighlightUsagesCase extends OCCodeInsightTestCase {
  /**
   * Tag name used to render highlighted ranges back into text; it has to match the <s> markers
   * stripped from the input.
   */
  private static final String REF = "s";

  @NotNull
  @Override
  public FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.ONLY_USED;
  }

  protected void assertUsagesCpp(@NotNull final String text) {
    assertUsages(text, CLanguageKind.CPP, false, true);
  }

  protected void noUsagesCpp(@NotNull final String text) {
    assertUsages(text, CLanguageKind.CPP, true, true);
  }

  protected void assertUsagesC(@NotNull final String text) {
    assertUsages(text, CLanguageKind.C, false, true);
  }

  protected void assertUsages(
    @NotNull final String text,
    @NotNull final OCLanguageKind languageKind,
    boolean checkNothingToFindAtCursor,
    boolean withDeclarations) {
    assertUsages(text, languageKind, checkNothingToFindAtCursor, withDeclarations, false);
  }

  protected void assertUsages(
    @NotNull final String text,
    @NotNull final OCLanguageKind languageKind,
    boolean checkNothingToFindAtCursor,
    boolean withDeclarations,
    boolean withRefMerge) {
    // The <s> markers are removed but <caret> is kept, so the configured file places the editor
    // caret there.
    final OCFile file = configureByText(text.replaceAll("<s>", "").replace("</s>", ""), languageKind);

    final UsageTarget[] targets = new OCUsageTargetProvider().getTargets(getEditor(), file);
    assertNotNull(targets);
    // With checkNothingToFindAtCursor set, a caret with no target passes quietly; when a target
    // exists the usages are still checked as usual.
    if (0 == targets.length && checkNothingToFindAtCursor) {
      return;
    }
    assertFalse("Nothing to find at cursor", 0 == targets.length);
    assertFalse("Too many named elements at cursor", 1 < targets.length);
    final PsiElement2UsageTargetAdapter psiTarget = assertInstanceOf(targets[0], PsiElement2UsageTargetAdapter.class);
    PsiElement targetElement = psiTarget.getElement();
    assertNotNull(targetElement);

    Couple<Collection<TextRange>> usages = IdentifierHighlighterPass.getHighlightUsages(targetElement, file, withDeclarations);
    if (withRefMerge) {
      // Copying into sets drops duplicate ranges within each collection, while a range present in
      // both collections is still added twice below.
      usages = Couple.of(new HashSet<>(usages.first), new HashSet<>(usages.second));
    }
    final List<TextRange> allUsages = new ArrayList<>();
    allUsages.addAll(usages.first);
    allUsages.addAll(usages.second);
    // The expected text is the input with only the caret removed, so each range must produce
    // exactly the <s> spans written in the test.
    assertEquals(
      text.replace("<caret>", ""),
      CodeInsightTestFixtureImpl.getTagsFromSegments(file.getText(), allUsages, REF, null)
    );
  }
}
