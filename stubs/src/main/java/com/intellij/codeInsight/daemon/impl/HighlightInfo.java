// Stand-in for the host platform's HighlightInfo: one highlighted range of a file with its description and problem group.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.ProblemGroup;
import org.jetbrains.annotations.Nullable;

public class HighlightInfo {
  public final int startOffset;
  public final int endOffset;
  public final @Nullable String description;
  private final @Nullable ProblemGroup problemGroup;

  public HighlightInfo(int startOffset, int endOffset, @Nullable String description, @Nullable ProblemGroup problemGroup) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.description = description;
    this.problemGroup = problemGroup;
  }

  public @Nullable ProblemGroup getProblemGroup() {
    return problemGroup;
  }

  public @Nullable String getDescription() {
    return description;
  }

  /** The highlight showing an annotation. */
  public static @org.jetbrains.annotations.NotNull HighlightInfo fromAnnotation(@org.jetbrains.annotations.NotNull com.intellij.lang.annotation.Annotation annotation) {
    HighlightInfo info = new HighlightInfo(annotation.getStartOffset(), annotation.getEndOffset(), annotation.getMessage(), annotation.getProblemGroup());
    info.type = new HighlightInfoType.HighlightInfoTypeImpl(annotation.getSeverity(), annotation.getTextAttributes());
    info.mySeverity = annotation.getSeverity();
    info.myToolTip = annotation.getTooltip();
    info.myAfterEndOfLine = annotation.isAfterEndOfLine();
    info.myForcedTextAttributes = annotation.getEnforcedTextAttributes();
    for (com.intellij.codeInsight.intention.IntentionAction fix : annotation.getQuickFixes()) {
      info.registerFix(fix, null, null, new com.intellij.openapi.util.TextRange(info.startOffset, info.endOffset), null);
    }
    return info;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public HighlightInfoType type;
  private com.intellij.lang.annotation.HighlightSeverity mySeverity;
  private @Nullable String myToolTip;
  private boolean myAfterEndOfLine;
  private @Nullable com.intellij.openapi.editor.markup.TextAttributes myForcedTextAttributes;
  public @Nullable java.util.List<com.intellij.openapi.util.Pair<IntentionActionDescriptor, com.intellij.openapi.util.TextRange>> quickFixActionRanges;

  public com.intellij.lang.annotation.HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public @Nullable String getToolTip() {
    return myToolTip;
  }

  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  /** The forced attributes if any, else the scheme's attributes for the type's key. */
  public @Nullable com.intellij.openapi.editor.markup.TextAttributes getTextAttributes(@Nullable com.intellij.psi.PsiElement element,
                                                                                     @Nullable com.intellij.openapi.editor.colors.EditorColorsScheme scheme) {
    if (myForcedTextAttributes != null) return myForcedTextAttributes;
    com.intellij.openapi.editor.colors.TextAttributesKey key = type != null ? type.getAttributesKey() : null;
    // When no scheme is given this stub returns null, whereas the host falls back to the global
    // colors scheme.
    return key != null && scheme != null ? scheme.getAttributes(key) : null;
  }

  public void registerFix(@org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction action,
                          @Nullable java.util.List<? extends com.intellij.codeInsight.intention.IntentionAction> options,
                          @Nullable String displayName,
                          @Nullable com.intellij.openapi.util.TextRange fixRange,
                          @Nullable com.intellij.codeInsight.daemon.HighlightDisplayKey key) {
    if (quickFixActionRanges == null) quickFixActionRanges = new java.util.ArrayList<>();
    com.intellij.openapi.util.TextRange range = fixRange != null ? fixRange : new com.intellij.openapi.util.TextRange(startOffset, endOffset);
    quickFixActionRanges.add(com.intellij.openapi.util.Pair.create(new IntentionActionDescriptor(action, displayName), range));
  }

  public static @org.jetbrains.annotations.NotNull Builder newHighlightInfo(@org.jetbrains.annotations.NotNull HighlightInfoType type) {
    return new Builder(type);
  }

  /** A fix of a highlight with the name of the inspection it came from. */
  public static final class IntentionActionDescriptor {
    private final com.intellij.codeInsight.intention.IntentionAction myAction;
    private final @Nullable String myDisplayName;

    public IntentionActionDescriptor(@org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction action, @Nullable String displayName) {
      myAction = action;
      myDisplayName = displayName;
    }

    /** The host's full form; the options, range, icon, severity and key are not kept here. */
    public IntentionActionDescriptor(@org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction action,
                                     @Nullable java.util.List<? extends com.intellij.codeInsight.intention.IntentionAction> options,
                                     @Nullable String displayName, @Nullable javax.swing.Icon icon, @Nullable Object toolKey,
                                     @Nullable com.intellij.openapi.util.TextRange fixRange, @Nullable com.intellij.lang.annotation.HighlightSeverity severity,
                                     @Nullable Object problemGroup) {
      this(action, displayName);
    }

    public @org.jetbrains.annotations.NotNull com.intellij.codeInsight.intention.IntentionAction getAction() {
      return myAction;
    }

    public @Nullable String getDisplayName() {
      return myDisplayName;
    }
  }

  /** Collects a highlight's parts; the type gives the severity unless one is set. */
  public static final class Builder {
    private final HighlightInfoType myType;
    private com.intellij.openapi.util.TextRange myRange = new com.intellij.openapi.util.TextRange(0, 0);
    private String myDescription;
    private com.intellij.lang.annotation.HighlightSeverity mySeverity;
    private boolean myEndOfLine;
    private String myToolTip;
    private ProblemGroup myProblemGroup;
    private com.intellij.openapi.editor.markup.TextAttributes myTextAttributes;

    private Builder(@org.jetbrains.annotations.NotNull HighlightInfoType type) {
      myType = type;
    }

    public @org.jetbrains.annotations.NotNull Builder range(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.TextRange range) {
      myRange = range;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder description(@Nullable String description) {
      myDescription = description;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder severity(@Nullable com.intellij.lang.annotation.HighlightSeverity severity) {
      mySeverity = severity;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder endOfLine() {
      myEndOfLine = true;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder escapedToolTip(@Nullable String toolTip) {
      myToolTip = toolTip;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder problemGroup(@Nullable ProblemGroup problemGroup) {
      myProblemGroup = problemGroup;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder textAttributes(@Nullable com.intellij.openapi.editor.markup.TextAttributes attributes) {
      myTextAttributes = attributes;
      return this;
    }

    /**
     * This stub's createUnconditionally never sets the file-level flag, so only create() carries
     * fileLevelAnnotation() over; the host's createUnconditionally keeps that flag as well.
     */
    public @org.jetbrains.annotations.NotNull HighlightInfo createUnconditionally() {
      HighlightInfo info = new HighlightInfo(myRange.getStartOffset(), myRange.getEndOffset(), myDescription, myProblemGroup);
      info.type = myType;
      info.mySeverity = mySeverity != null ? mySeverity : myType.getSeverity(null);
      info.myToolTip = myToolTip;
      info.myAfterEndOfLine = myEndOfLine;
      info.myForcedTextAttributes = myTextAttributes;
      return info;
    }

    private boolean myFileLevel;

    /** Shows the highlight as a banner over the whole file. */
    public @org.jetbrains.annotations.NotNull Builder fileLevelAnnotation() {
      myFileLevel = true;
      return this;
    }

    public @org.jetbrains.annotations.NotNull Builder descriptionAndTooltip(@Nullable String description) {
      myDescription = description;
      myToolTip = description;
      return this;
    }

    /** The highlight, or null where the host filters it out (never here). */
    public @Nullable HighlightInfo create() {
      HighlightInfo info = createUnconditionally();
      info.myFileLevelAnnotation = myFileLevel;
      return info;
    }
  }

  private boolean myFileLevelAnnotation;

  public boolean isFileLevelAnnotation() {
    return myFileLevelAnnotation;
  }
}
