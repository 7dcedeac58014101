// Stand-in for the host platform's SuppressionUtil: tells "noinspection" comments.
package com.intellij.codeInspection;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public final class SuppressionUtil {
  public static final String SUPPRESS_INSPECTIONS_TAG_NAME = "noinspection";

  // The comment marker of the language (//, #, /*) may stand before the tag.
  private static final Pattern SUPPRESSION_COMMENT =
    Pattern.compile("\\s*(?://|#|/\\*)?\\s*" + SUPPRESS_INSPECTIONS_TAG_NAME + "\\s+\\S.*", Pattern.DOTALL);

  private SuppressionUtil() {
  }

  public static boolean isSuppressionComment(@NotNull PsiElement element) {
    if (!(element instanceof PsiComment)) return false;
    String text = element.getText();
    return text != null && SUPPRESSION_COMMENT.matcher(text).matches();
  }
}
