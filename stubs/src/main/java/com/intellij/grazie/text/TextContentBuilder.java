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

  public static final TextContentBuilder FromPsi = new TextContentBuilder();

  /** A builder that drops the given characters at the start of each line. */
  public @NotNull TextContentBuilder removingIndents(@NotNull String indentChars) {
    return new TextContentBuilder() {
      @Override
      public @Nullable TextContent build(@NotNull PsiElement root, @NotNull TextContent.TextDomain domain) {
        String text = root.getText();
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\n", -1)) {
          int i = 0;
          while (i < line.length() && indentChars.indexOf(line.charAt(i)) >= 0) i++;
          if (result.length() > 0) result.append('\n');
          result.append(line, i, line.length());
        }
        String stripped = result.toString();
        return stripped.isBlank() ? null : new TextContent(domain, root, stripped);
      }
    };
  }
}
