/*
 * Collects what an annotator reports during a test and checks it afterwards. The holder is built
 * either from source text, which the fixture turns into a file, or from an existing file. The
 * annotator then calls createAnnotation and createQuickFix. Error messages and warning messages
 * are each joined into a single string, and every annotated range is recorded. Quick fixes are
 * kept only if they are available, and only once per display text. The assert methods and getters
 * read this accumulated state, so they are meaningful only after annotation has run.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.lang.OCLanguageKind;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class TestAnnotationHolder extends AnnotationHolderImpl implements OCAnnotator.AnnotationAndQuickFixHolder {

  /**
   * When the file text begins with this exact line, each recorded message is prefixed with the
   * bracketed source text its range covers.
   */
  public static final String CIDR_CHECK_RANGES_IN_ANNOTATIONS = "#define __CIDR_CHECK_RANGES_IN_ANNOTATIONS\n";

  private final PsiFile myFile;
  private final CidrCodeInsightFixture myCodeInsightFixture;
  /**
   * Null until the first ERROR message arrives; later ones are appended after "; ", so errors "a"
   * then "b" give "a; b".
   */
  private String errorMessage;
  /**
   * Same joining as errorMessage, but for both WARNING and WEAK_WARNING severities.
   */
  private String warningMessage;
  private final List<IntentionAction> quickFixes = new LinkedList<>();
  /**
   * Tracks quick-fix display texts so that a second action with the same text is dropped, keeping
   * the first one in insertion order.
   */
  private final Set<String> quickFixNames = new HashSet<>();
  /**
   * Holds every annotation's range, including annotations without a message or with severities
   * that produce no stored message.
   */
  private final List<TextRange> ranges = new LinkedList<>();

  public TestAnnotationHolder(final CidrCodeInsightFixture codeInsightFixture, final String check, final OCLanguageKind languageKind) {
    // The fixture creates the file from the check text in the given language kind, and the
    // session's file becomes myFile.
    super(new AnnotationSession(codeInsightFixture.configureByText(check, languageKind)));
    myCodeInsightFixture = codeInsightFixture;
    myFile = getCurrentAnnotationSession().getFile();
  }

  public TestAnnotationHolder(final CidrCodeInsightFixture codeInsightFixture, final PsiFile file) {
    super(new AnnotationSession(file));
    myCodeInsightFixture = codeInsightFixture;
    myFile = getCurrentAnnotationSession().getFile();
  }

  public List<IntentionAction> getQuickFixes() {
    return quickFixes;
  }

  public PsiFile getFile() {
    return myFile;
  }

  /**
   * Returns "" unless the file starts with the marker define. A start below 0 yields "[bad_start]"
   * and an end past the text length yields "[bad_end]". Otherwise it returns the covered text, so
   * a range over "x" in "int x;" gives "[x]".
   */
  private String getRangeText(TextRange range) {
    final String fileText = myFile.getText();
    if (!fileText.startsWith(CIDR_CHECK_RANGES_IN_ANNOTATIONS)) return "";

    if (range.getStartOffset() < 0) {
      return "[bad_start]";
    }
    else if (range.getEndOffset() > fileText.length()) {
      return "[bad_end]";
    }
    else {
      return "[" + fileText.substring(range.getStartOffset(), range.getEndOffset()) + "]";
    }
  }

  @Override
  @Nullable
  public synchronized Annotation createAnnotation(@NotNull final HighlightSeverity severity,
                                                  @NotNull final TextRange range,
                                                  @Nullable String message) {
    if (message != null) {
      // The prefix is computed before the severity check, so the message passed to super carries
      // it too.
      message = getRangeText(range) + message;

      // Only ERROR, WARNING and WEAK_WARNING messages are accumulated; messages of other
      // severities reach only super and the range list.
      if (severity == HighlightSeverity.ERROR) {
        if (errorMessage != null) {
          errorMessage += "; " + message;
        }
        else {
          errorMessage = message;
        }
      }
      else if (severity == HighlightSeverity.WARNING || severity == HighlightSeverity.WEAK_WARNING) {
        if (warningMessage != null) {
          warningMessage += "; " + message;
        }
        else {
          warningMessage = message;
        }
      }
    }
    // The range is recorded even when message is null, which is what assertRange counts.
    ranges.add(range);
    return super.createAnnotation(severity, range, message);
  }

  @Override
  public void createQuickFix(@Nullable final Annotation ignored, @NotNull final IntentionAction intentionAction) {
    // Availability is checked against the fixture's project and editor and this file; unavailable
    // actions are silently ignored.
    if (intentionAction.isAvailable(myCodeInsightFixture.getProject(), myCodeInsightFixture.getEditor(), myFile)) {
      final String name = intentionAction.getText();
      // Set.add returns false for a text already seen, so duplicates never reach quickFixes.
      if (quickFixNames.add(name)) {
        quickFixes.add(intentionAction);
      }
    }
  }

  /**
   * Passes only if exactly one annotation of any severity was created and its range equals the
   * expected one.
   */
  public void assertRange(final TextRange range) {
    Assert.assertFalse("No clang annotations found", ranges.isEmpty());
    Assert.assertEquals("Several clang annotations found", 1, ranges.size());
    Assert.assertEquals("IncorrectRange", range, ranges.get(0));
  }


  /**
   * Fails if only warnings were reported. When filterBySubstring is true, the expected string is
   * used as a regular expression with String.matches, which must match the whole joined error
   * text; otherwise the comparison is exact equality.
   */
  public void assertError(final String errorMessage, final boolean filterBySubstring) {
    Assert.assertTrue("OK instead of Error '" + errorMessage + "'", warningMessage != null || this.errorMessage != null);
    if (this.errorMessage == null) {
      Assert.fail("Warning '" + warningMessage + "' instead of Error '" + errorMessage + "'");
    }
    if (filterBySubstring) {
      Assert.assertTrue("'" + this.errorMessage + "' does not match '" + errorMessage + "'", this.errorMessage.matches(errorMessage));
    }
    else {
      Assert.assertEquals("'" + this.errorMessage + "' instead of '" + errorMessage + "'", errorMessage, this.errorMessage);
    }
  }


  /**
   * Mirror of assertError for warnings: it fails when only errors exist and uses the same
   * whole-string regex or exact comparison.
   */
  public void assertWarning(final String warningMessage, final boolean filterBySubstring) {
    Assert.assertTrue("OK instead of Warning '" + warningMessage + "'", this.warningMessage != null || errorMessage != null);
    if (this.warningMessage == null) {
      Assert.fail("Error '" + errorMessage + "' instead of Warning '" + warningMessage + "'");
    }
    if (filterBySubstring) {
      Assert.assertTrue("'" + this.warningMessage + "' does not match '" + warningMessage + "'", this.warningMessage.matches(warningMessage));
    }
    else {

      Assert.assertEquals("'" + this.warningMessage + "' instead of '" + warningMessage + "'", warningMessage, this.warningMessage);
    }
  }

  public void assertWarningOrError(final String expected, final boolean filterBySubstring) {
    Assert.assertTrue("OK instead of Warning or Error '" + expected + "'", this.warningMessage != null || errorMessage != null);
    // When both kinds exist, the joined error text is checked and the warnings are ignored.
    String message = errorMessage != null ? errorMessage : warningMessage;
    if (filterBySubstring) {
      Assert.assertTrue("'" + message + "' does not match '" + expected + "'", message.matches(expected));
    }
    else {
      Assert.assertEquals("'" + message + "' instead of '" + expected + "'", expected, message);
    }
  }


  /**
   * Requires both accumulated messages to be null; ranges and quick fixes are not checked.
   */
  public void assertOK() {
    assertNoErrors();
    assertNoWarnings();
  }

  public void assertNoWarnings() {
    Assert.assertNull("Warning '" + warningMessage + "' instead of OK", warningMessage);
  }

  public void assertNoErrors() {
    Assert.assertNull("Error '" + errorMessage + "' instead of OK", errorMessage);
  }

  @Nullable
  public String getWarningMessage() {
    return warningMessage;
  }

  @Nullable
  public String getErrorMessage() {
    return errorMessage;
  }
}
