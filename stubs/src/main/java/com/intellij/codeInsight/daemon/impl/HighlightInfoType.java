// Stand-in for the host platform's HighlightInfoType: the kind of a highlight, its severity and its colors key.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HighlightInfoType {
  @NotNull HighlightSeverity getSeverity(@Nullable PsiElement psiElement);

  @Nullable TextAttributesKey getAttributesKey();

  /**
   * This stub gives WARNING no attributes key, so getAttributesKey() returns null, unlike the
   * host, whose WARNING uses the warnings attributes key.
   */
  HighlightInfoType WARNING = new HighlightInfoTypeImpl(HighlightSeverity.WARNING, null);

  final class HighlightInfoTypeImpl implements HighlightInfoType {
    private final HighlightSeverity mySeverity;
    private final TextAttributesKey myAttributesKey;

    public HighlightInfoTypeImpl(@NotNull HighlightSeverity severity, @Nullable TextAttributesKey attributesKey) {
      mySeverity = severity;
      myAttributesKey = attributesKey;
    }

    @Override
    public @NotNull HighlightSeverity getSeverity(@Nullable PsiElement psiElement) {
      return mySeverity;
    }

    @Override
    public @Nullable TextAttributesKey getAttributesKey() {
      return myAttributesKey;
    }
  }
}
