/*
 * Base for formatting tests of C-family source: a test stores the input text and a language kind,
 * writes the text into a file named "test." plus that kind's default source extension, reformats
 * it and compares the document with the expected text. Each before/after check formats twice from
 * freshly configured text, first by reformatting the selection's offset range, then by
 * reformatting a PSI element. The formatting fixture is created in setUpFixtures and set up in
 * setUp after super.setUp(). It is torn down before the parent tear-down.
 */
package com.jetbrains.cidr.lang.formatting;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.ExceptionUtil;
import com.jetbrains.cidr.CidrFormattingFixture;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.fixtures.OCClangdCodeInsightTestCase;

import org.jetbrains.annotations.NotNull;

public abstract class OCFormattingTestCase extends OCClangdCodeInsightTestCase {
  private String myToFormat = null;

  /**
   * Starts as OBJ_CPP, but the one-argument prepareForFormat switches it to OBJ_C; it changes only
   * through prepareForFormat.
   */
  private OCLanguageKind languageKind = CLanguageKind.OBJ_CPP;
  /**
   * Set only by the four-argument assertFormat and kept afterwards, so a later
   * assertFormat(expected) or formatCurrentFile reuses the last choice.
   */
  private boolean myReformatWhitespacesOnly = false;
  protected CidrFormattingFixture myFormattingFixture;

  public OCFormattingTestCase() {
  }

  public OCFormattingTestCase(@NotNull String projectName) {
    super(projectName);
  }

  public OCFormattingTestCase(@NotNull String testFilesPath, @NotNull String testFilesExtension) {
    super(testFilesPath, testFilesExtension);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    myFormattingFixture.setUp();
  }

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    myFormattingFixture = new CidrFormattingFixture(myCodeInsightFixture);
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      myFormattingFixture.tearDown();
    }
    catch (Throwable e) {
      // A failing fixture tear-down is recorded as suppressed instead of thrown, so the finally
      // block still runs the parent tear-down.
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  protected void prepareForFormat(final String text) {
    prepareForFormat(text, CLanguageKind.OBJ_C);
  }

  protected void prepareForFormatCPP(final String text) {
    prepareForFormat(text, CLanguageKind.OBJ_CPP);
  }

  protected void prepareForFormat(final String text, CLanguageKind kind) {
    myToFormat = text;
    languageKind = kind;
  }

  protected void assertFormat(String before, String after) throws Exception {
    assertFormat(before, after, CLanguageKind.OBJ_C);
  }

  protected void assertFormatCPP(String before, String after) throws Exception {
    assertFormat(before, after, CLanguageKind.OBJ_CPP);
  }

  protected void assertFormat(String before, String after, CLanguageKind kind) {
    assertFormat(before, after, kind, false);
  }

  protected void assertFormat(String before, String after, CLanguageKind kind, boolean reformatWhitespacesOnly) {
    myReformatWhitespacesOnly = reformatWhitespacesOnly;
    prepareForFormat(before, kind);
    assertFormat(after);
    // Runs the PSI-based pass on a fresh copy of the input, so both passes must produce the same
    // expected text.
    assertFormatPsi(after);
  }

  protected void assertFormat(String expected) {
    // A Java assert, checked only with assertions enabled; prepareForFormat or a before/after
    // assertFormat must run first.
    assert myToFormat != null;

    doConfigureText();
    // Formatting has to happen inside the write command below because CodeStyleManager modifies
    // the document.
    formatCurrentFile();
    assertFormatResult(expected);
  }

  protected void formatCurrentFile() {
    final PsiFile file = getFile();
    final TextRange range = getSelection();

    WriteCommandAction.runWriteCommandAction(getProject(), () -> {
      if (myReformatWhitespacesOnly) {
        // The final true lets reformatRange change only whitespace; reformatText below may also
        // make non-whitespace formatting changes in the same range.
        CodeStyleManager.getInstance(getProject()).reformatRange(file, range.getStartOffset(), range.getEndOffset(), true);
      } else {
        CodeStyleManager.getInstance(getProject()).reformatText(file, range.getStartOffset(), range.getEndOffset());
      }
    });
  }

  private void assertFormatPsi(String after) {
    // Reconfigures from myToFormat so this pass starts from the unformatted input, not from the
    // first pass's result.
    doConfigureText();

    WriteCommandAction.runWriteCommandAction(getProject(), () -> {
      final PsiFile psiFile = getFile();
      final TextRange range = getSelection();

      final PsiElement at1 = psiFile.findElementAt(range.getStartOffset());
      final PsiElement at2 = psiFile.findElementAt(range.getEndOffset());

      // If both selection ends fall inside the same leaf, only that leaf is reformatted; otherwise
      // the whole file is.
      final PsiElement target = at1 == at2 ? at1 : psiFile;

      CodeStyleManager.getInstance(getProject()).reformat(target, myReformatWhitespacesOnly);
    });

    assertFormatResult(after);
  }

  protected void assertFormatResult(String expected) {
    try {
      myCodeInsightFixture.checkResult(expected);
    } catch (Throwable e) {
      //  re-configure file before printing its PSI structure
      doConfigureText();
      printPsiStructure(getFile());

      // Rethrows the original comparison failure after the PSI dump, so the test still fails with
      // the same error.
      ExceptionUtil.rethrow(e);
    }
  }

  protected void doConfigureText() {
    myCodeInsightFixture.configureByText(myToFormat, "test." + languageKind.getDefaultSourceExtension());
  }
}
