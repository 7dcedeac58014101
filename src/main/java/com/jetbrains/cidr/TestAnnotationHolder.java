/*
 * Checks every annotation produced for a file against expectation comments in that same file. The
 * constructor reads marker phrases from the file text, sets project-wide flags, and stores an
 * expectation for each comment that ExpectedAnnotationsKt.createByComment accepts, keyed by that
 * comment. Each createAnnotation call finds the comment at the end of the annotated line and
 * either checks the message against it or fails as unexpected. checkAllExpectedAnnotationsFound
 * then reports expectations whose checkRemaining still returns a message. The static helpers read
 * marker lines from raw text on their own, without using any holder state.
 */
package com.jetbrains.cidr;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.daemon.OCAnnotator;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestAnnotationHolder extends AnnotationHolderImpl implements OCAnnotator.AnnotationAndQuickFixHolder {
  private final PsiFile myFile;
  private final Document myDocument;
  private final HighlightSeverity myMinimalSeverity;
  private final boolean myRunInspections;
  private final boolean myTestDisabled;

  /**
   * Holds only comments that produced an expectation; the comment elements themselves are the keys
   * createAnnotation looks up.
   */
  private HashMap<PsiElement, ExpectedAnnotations> myAssertions = new HashMap<>();

  public synchronized void checkAllExpectedAnnotationsFound() {
    List<String> annotations = new ArrayList<>();

    for (Map.Entry<PsiElement, ExpectedAnnotations> entry : myAssertions.entrySet()) {
      String errorMessage = entry.getValue().checkRemaining();
      if (errorMessage != null) {
        annotations.add("Line " + (myDocument.getLineNumber(entry.getKey().getTextOffset()) + 1) + ": " + errorMessage);
      }
    }

    if (!annotations.isEmpty()) {
      Collections.sort(annotations);
      fail("Annotations not found:\n" + StringUtil.join(annotations, "\n"));
    }
  }

  /**
   * Every failure in this class goes through this method, so a subclass that overrides it changes
   * how mismatches are reported.
   */
  protected void fail(String message) {
    TestCase.fail(message);
  }

  protected void assertTrue(String message, boolean condition) {
    TestCase.assertTrue(message, condition);
  }

  public TestAnnotationHolder(@Nullable HighlightSeverity minimalSeverity, AnnotationSession session) {
    super(session);
    myFile = session.getFile();
    // With no minimum given, anything below WEAK_WARNING, INFORMATION included, skips the
    // expectation checks.
    myMinimalSeverity = minimalSeverity == null ? HighlightSeverity.WEAK_WARNING : minimalSeverity;
    myDocument = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    // These flags are stored on the project, not on this holder, so they remain set after this
    // file is done.
    myFile.getProject().putUserData(OCFile.UNUSED_CHECKS, OCFile.UnusedChecksMode.ENABLED);
    myFile.getProject().putUserData(OCFile.DFA_UNUSED_CHECKS, OCFile.UnusedChecksMode.ENABLED);
    // These are plain substring searches over the whole text, so the phrase counts in code as well
    // as in comments.
    myRunInspections = myFile.getText().contains("Run inspections");
    myTestDisabled = myFile.getText().contains("Test disabled");
    // The flag is set only while it is absent, so the first holder on a project decides it and
    // later files cannot change it.
    if (myFile.getProject().getUserData(OCResolveContext.FAIL_ON_RESOLVE_CYCLE) == null) {
      myFile.getProject().putUserData(OCResolveContext.FAIL_ON_RESOLVE_CYCLE, !myFile.getText().contains("Allow resolve cycle"));
    }
    for (PsiComment comment : PsiTreeUtil.collectElementsOfType(myFile, PsiComment.class)) {
      ExpectedAnnotations expected = ExpectedAnnotationsKt.createByComment(comment);
      if (expected != null) {
        myAssertions.put(comment, expected);
      }
    }
  }

  /**
   * Each marker takes the rest of its line as the feature name, which must equal a Feature
   * constant exactly or valueOf throws. A marker on the last line with no trailing newline takes
   * the rest of the text.
   */
  public static void findAndSetEnabledLanguageFeatures(String text, Project project) {
    int pos = 0;
    while (true) {
      pos = text.indexOf("Enable language feature ", pos);
      if (pos == -1) return;
      int newline = text.indexOf("\n", pos);
      if (newline == -1) newline = text.length();
      String feature = text.substring(pos + "Enable language feature ".length(), newline);
      OCCompilerFeatures.set(project, OCCompilerFeatures.Feature.valueOf(feature), true);
      // Resuming at the newline is enough because the marker cannot match there; when newline
      // equals text.length the next indexOf returns -1 and the loop ends.
      pos = newline;
    }
  }

  /**
   * Same parsing as for language features: the text after the marker up to the newline, or to the
   * end of the text after the final marker. The project argument is not read.
   */
  public static List<String> findDisabledClangWarnings(String text, Project project) {
    int pos = 0;
    // Names come back in text order with duplicates kept; text without the marker gives an empty
    // list.
    List<String> warnings = new ArrayList<>();
    while (true) {
      pos = text.indexOf("Disable clang warning ", pos);
      if (pos == -1) return warnings;
      int newline = text.indexOf("\n", pos);
      if (newline == -1) newline = text.length();
      String warning = text.substring(pos + "Disable clang warning ".length(), newline);
      warnings.add(warning);
      pos = newline;
    }
  }

  @Nullable
  @Override
  public synchronized Annotation createAnnotation(
    @NotNull HighlightSeverity severity, @NotNull TextRange range, @Nullable String message
  ) {
    // Annotations filtered out here, and INFORMATION ones with a null message, are returned at the
    // end without any check.
    if (severity.compareTo(myMinimalSeverity) >= 0 && (severity != HighlightSeverity.INFORMATION || message != null)) {
      int line = myDocument.getLineNumber(range.getStartOffset());
      // the expectation comment sits at the end of the annotated line
      PsiElement original = myFile.findElementAt(myDocument.getLineEndOffset(line) - 1);
      // If no element sits at the line end, there is nothing to compare, so nothing fails.
      if (original != null) {
        // When the last character belongs to an include directive, the search starts from the
        // directive, which is not a comment, so it then steps back to the non-whitespace element
        // before it.
        if (original.getParent() instanceof OCIncludeDirective) {
          original = original.getParent();
        }
        if (!(original instanceof PsiComment)) {
          original = PsiTreeUtil.skipWhitespacesBackward(original);
        }
        // A found expectation checks the message; a non-null result fails, and otherwise the
        // annotation is returned as usual.
        if (myAssertions.containsKey(original)) {
          String errorMessage = myAssertions.get(original).checkAnnotation(message);
          if (errorMessage != null) fail(String.format("Line %d: %s", line + 1, errorMessage));
          return new Annotation(
            range.getStartOffset(), range.getEndOffset(), severity, message, null
          );
        }

        // Reaching this line means the line-end element matches no stored expectation, so the
        // annotation counts as unexpected.
        fail(String.format("Line %d: Non expected \"%s\"", line + 1, message));
      }
    }
    return new Annotation(range.getStartOffset(), range.getEndOffset(), severity, message, null);
  }

  public Document getDocument() {
    return myDocument;
  }

  public boolean isRunInspections() {
    return myRunInspections;
  }

  public boolean isTestDisabled() {
    return myTestDisabled;
  }

  @Override
  public void createQuickFix(@Nullable Annotation annotation, @NotNull IntentionAction intentionAction) {

  }
}
