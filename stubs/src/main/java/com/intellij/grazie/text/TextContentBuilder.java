// Stand-in for the host grammar checker's TextContentBuilder: makes the TextContent of a PSI element from its text.
package com.intellij.grazie.text;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextContentBuilder {
  /** The element's whole text; null when the element has no text. */
  public @Nullable TextContent build(@NotNull PsiElement root, @NotNull TextContent.TextDomain domain) {
    String text = root.getText();
    return text == null || text.isEmpty() ? null : new TextContent(domain, root, text);
  }
}
