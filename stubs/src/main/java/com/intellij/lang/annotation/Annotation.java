// Stand-in for the host platform's Annotation: one highlighted range with its message and fixes.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class Annotation {
  private final int myStartOffset;
  private final int myEndOffset;
  private final HighlightSeverity mySeverity;
  private final String myMessage;
  private final List<IntentionAction> myFixes = new ArrayList<>();

  public Annotation(int startOffset, int endOffset, @NotNull HighlightSeverity severity, @NotNull String message) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    mySeverity = severity;
    myMessage = message;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public @NotNull String getMessage() {
    return myMessage;
  }

  public void registerFix(@NotNull IntentionAction fix) {
    myFixes.add(fix);
  }

  /**
   * Gives the fixes themselves, empty when none are registered; the platform's Annotation gives
   * wrapped fix infos, or null when there are none.
   */
  public @NotNull List<IntentionAction> getQuickFixes() {
    return myFixes;
  }

  private com.intellij.openapi.editor.colors.TextAttributesKey myTextAttributes;

  public com.intellij.openapi.editor.colors.TextAttributesKey getTextAttributes() {
    return myTextAttributes;
  }

  public void setTextAttributes(com.intellij.openapi.editor.colors.TextAttributesKey textAttributes) {
    myTextAttributes = textAttributes;
  }

  private String myTooltip;

  public Annotation(int startOffset, int endOffset, @NotNull HighlightSeverity severity, String message, String tooltip) {
    this(startOffset, endOffset, severity, message);
    myTooltip = tooltip;
  }

  public String getTooltip() {
    return myTooltip;
  }

  private com.intellij.openapi.editor.markup.TextAttributes myEnforcedTextAttributes;

  public com.intellij.openapi.editor.markup.TextAttributes getEnforcedTextAttributes() {
    return myEnforcedTextAttributes;
  }

  public void setEnforcedTextAttributes(com.intellij.openapi.editor.markup.TextAttributes enforcedAttributes) {
    myEnforcedTextAttributes = enforcedAttributes;
  }

  private ProblemGroup myProblemGroup;

  public ProblemGroup getProblemGroup() {
    return myProblemGroup;
  }

  public void setProblemGroup(ProblemGroup problemGroup) {
    myProblemGroup = problemGroup;
  }

  /**
   * Null until set in this stub; the platform's Annotation starts with GENERIC_ERROR_OR_WARNING.
   */
  private com.intellij.codeInspection.ProblemHighlightType myHighlightType;

  public com.intellij.codeInspection.ProblemHighlightType getHighlightType() {
    return myHighlightType;
  }

  public void setHighlightType(com.intellij.codeInspection.ProblemHighlightType highlightType) {
    myHighlightType = highlightType;
  }

  private boolean myAfterEndOfLine;

  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  public void setAfterEndOfLine(boolean afterEndOfLine) {
    myAfterEndOfLine = afterEndOfLine;
  }

  private boolean myFileLevelAnnotation;

  public boolean isFileLevelAnnotation() {
    return myFileLevelAnnotation;
  }

  public void setFileLevelAnnotation(boolean fileLevelAnnotation) {
    myFileLevelAnnotation = fileLevelAnnotation;
  }
}
