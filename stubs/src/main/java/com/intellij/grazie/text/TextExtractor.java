// Stand-in for the host grammar checker's TextExtractor: finds the natural-language text in PSI elements.
package com.intellij.grazie.text;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public abstract class TextExtractor {
  public static final ExtensionPointName<TextExtractor> EP_NAME = ExtensionPointName.create("com.intellij.grazie.textExtractor");

  protected abstract @Nullable TextContent buildTextContent(@NotNull PsiElement element, @NotNull Set<TextContent.TextDomain> allowedDomains);

  /** The texts of the element in the allowed domains: the one the extractor builds, if any. */
  public @NotNull java.util.List<TextContent> buildTextContents(@NotNull PsiElement root, @NotNull Set<TextContent.TextDomain> allowedDomains) {
    TextContent content = buildTextContent(root, allowedDomains);
    return content == null ? java.util.List.of() : java.util.List.of(content);
  }
}
