// Stand-in for the C/C++ language engine's CidrDocumentationProvider: the documentation and quick navigation info of
// symbols, built from the symbol tables; without them there is none.
package com.jetbrains.cidr.lang.documentation;

import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrDocumentationProvider {
  /** Whether documentation goes through DocumentationTarget (registry option cidr.documentation.new.api, on by default). */
  public static boolean isNewApi() {
    return Registry.is("cidr.documentation.new.api", true);
  }

  public static @NotNull String wrapDocInHtml(@NotNull String doc) {
    return "<html><body>" + doc + "</body></html>";
  }

  public @Nullable String getQuickNavigateInfoInner(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    return null;
  }

  /** Without the symbol tables, the documentation holds only what a subclass evaluates for the element. */
  public @Nullable String generateDocInner(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    return getEvaluatedExpressionInfo(element);
  }

  /** What is known of the element's value; subclasses ask a running analysis. */
  public @Nullable String getEvaluatedExpressionInfo(@NotNull PsiElement element) {
    return null;
  }

  public static @NotNull String escapeHTML(@NotNull String text) {
    return com.intellij.openapi.util.text.StringUtil.escapeXmlEntities(text);
  }
}
