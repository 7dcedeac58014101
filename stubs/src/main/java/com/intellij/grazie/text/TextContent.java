// Stand-in for the host grammar checker's TextContent: the text of a PSI element to be checked, in one text domain.
package com.intellij.grazie.text;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class TextContent {
  public enum TextDomain { DOCUMENTATION, COMMENTS, LITERALS, PLAIN_TEXT }

  private final TextDomain myDomain;
  private final PsiElement myElement;
  private final String myText;

  TextContent(@NotNull TextDomain domain, @NotNull PsiElement element, @NotNull String text) {
    myDomain = domain;
    myElement = element;
    myText = text;
  }

  public static @NotNull TextContentBuilder builder() {
    return new TextContentBuilder();
  }

  public @NotNull TextDomain getDomain() {
    return myDomain;
  }

  public @NotNull PsiElement getCommonParent() {
    return myElement;
  }

  @Override
  public @NotNull String toString() {
    return myText;
  }
}
