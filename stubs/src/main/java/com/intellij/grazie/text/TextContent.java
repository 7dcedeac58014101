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

  public static @NotNull TextContent psiFragment(@NotNull TextDomain domain, @NotNull PsiElement element) {
    String text = element.getText();
    return new TextContent(domain, element, text == null ? "" : text);
  }

  /** The texts one after another, separated by a space; null when there are none. */
  public static @org.jetbrains.annotations.Nullable TextContent joinWithWhitespace(@NotNull java.util.List<? extends TextContent> contents) {
    if (contents.isEmpty()) return null;
    StringBuilder text = new StringBuilder();
    for (TextContent content : contents) {
      if (text.length() > 0) text.append(' ');
      text.append(content.toString());
    }
    TextContent first = contents.get(0);
    return new TextContent(first.getDomain(), first.getCommonParent(), text.toString());
  }

  /** This text without the range. */
  public @NotNull TextContent excludeRange(@NotNull com.intellij.openapi.util.TextRange range) {
    return new TextContent(myDomain, myElement, myText.substring(0, range.getStartOffset()) + myText.substring(range.getEndOffset()));
  }

  /** This text with the range taken out as a fragment whose words are not known. */
  public @NotNull TextContent markUnknown(@NotNull com.intellij.openapi.util.TextRange range) {
    return excludeRange(range);
  }
}
