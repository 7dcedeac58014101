package com.jetbrains.cmake.psi.util;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the text of CMake literals.
 */
public final class CMakeLiteralUtils {
  private CMakeLiteralUtils() {
  }

  /**
   * The text typed so far at a completion position: the element's text up to the identifier the
   * completion inserts at the caret.
   */
  public static @NotNull String getTextWithoutCaret(@NotNull PsiElement position) {
    final String text = StringUtil.notNullize(position.getText());
    final int caret = text.indexOf(CompletionUtil.DUMMY_IDENTIFIER_TRIMMED);
    return caret < 0 ? text : text.substring(0, caret);
  }
}
