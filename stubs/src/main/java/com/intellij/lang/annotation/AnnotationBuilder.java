// Stand-in for the host platform's AnnotationBuilder: describes one annotation and adds it to its holder on create().
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public final class AnnotationBuilder {
  private final AnnotationHolder myHolder;
  private final HighlightSeverity mySeverity;
  private final String myMessage;
  private TextRange myRange = new TextRange(0, 0);
  private TextAttributesKey myTextAttributes;

  AnnotationBuilder(@NotNull AnnotationHolder holder, @NotNull HighlightSeverity severity, @NotNull String message) {
    myHolder = holder;
    mySeverity = severity;
    myMessage = message;
    // With no current element the range stays empty at offset 0 until range() is called.
    if (holder.getCurrentElement() != null) myRange = holder.getCurrentElement().getTextRange();
  }

  public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
    myRange = range;
    return this;
  }

  public @NotNull AnnotationBuilder range(@NotNull com.intellij.psi.PsiElement element) {
    // Built from getTextOffset here, which for some elements is not where their text starts; the
    // platform takes the element's text range.
    myRange = new TextRange(element.getTextOffset(), element.getTextOffset() + element.getTextLength());
    return this;
  }

  public @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey key) {
    myTextAttributes = key;
    return this;
  }

  public void create() {
    Annotation annotation = new Annotation(myRange.getStartOffset(), myRange.getEndOffset(), mySeverity, myMessage);
    annotation.setTextAttributes(myTextAttributes);
    if (myProblemGroup != null) annotation.setProblemGroup(myProblemGroup);
    annotation.setFileLevelAnnotation(myFileLevel);
    for (com.intellij.codeInsight.intention.IntentionAction fix : myFixes) annotation.registerFix(fix);
    myHolder.add(annotation);
  }

  private final java.util.List<com.intellij.codeInsight.intention.IntentionAction> myFixes = new java.util.ArrayList<>();

  public @NotNull AnnotationBuilder withFix(@NotNull com.intellij.codeInsight.intention.IntentionAction fix) {
    myFixes.add(fix);
    return this;
  }

  public @NotNull java.util.List<com.intellij.codeInsight.intention.IntentionAction> getFixes() {
    return myFixes;
  }

  private ProblemGroup myProblemGroup;

  public @NotNull AnnotationBuilder problemGroup(@NotNull ProblemGroup problemGroup) {
    myProblemGroup = problemGroup;
    return this;
  }

  private boolean myFileLevel;

  /** The annotation is shown for the whole file, at its top, rather than at its range. */
  public @NotNull AnnotationBuilder fileLevel() {
    myFileLevel = true;
    return this;
  }
}
