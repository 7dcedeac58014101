// Stand-in for the host platform's PlatformPatterns: here only the pattern of PSI elements of one class.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the platform's PlatformPatterns, which extends StandardPatterns and inherits or from it,
 * this stub extends nothing and declares or itself, and the stub's StandardPatterns.or calls it.
 */
public class PlatformPatterns {
  public static <T extends PsiElement> @NotNull PsiElementPattern.Capture<T> psiElement(@NotNull Class<T> aClass) {
    return new PsiElementPattern.Capture<>(aClass);
  }

  public static @NotNull PsiElementPattern.Capture<PsiElement> psiElement() {
    return new PsiElementPattern.Capture<>(PsiElement.class);
  }

  public static @NotNull VirtualFilePattern virtualFile() {
    return new VirtualFilePattern();
  }

  /** Elements whose syntax node has the given type. */
  public static @NotNull PsiElementPattern.Capture<PsiElement> psiElement(@NotNull com.intellij.psi.tree.IElementType type) {
    return new PsiElementPattern.Capture<>(PsiElement.class).andThat(o -> {
      com.intellij.lang.ASTNode node = ((PsiElement)o).getNode();
      return node != null && node.getElementType() == type;
    });
  }

  public static @NotNull StringPattern string() {
    return new StringPattern();
  }

  /** Matches what any of the patterns matches. */
  @SafeVarargs
  public static <T> @NotNull ElementPattern<T> or(@NotNull ElementPattern<? extends T> @NotNull ... patterns) {
    return new ElementPattern<T>() {
      @Override
      public boolean accepts(@Nullable Object o) {
        return accepts(o, new com.intellij.util.ProcessingContext());
      }

      @Override
      public boolean accepts(@Nullable Object o, com.intellij.util.ProcessingContext context) {
        for (ElementPattern<? extends T> pattern : patterns) {
          if (pattern.accepts(o, context)) return true;
        }
        return false;
      }
    };
  }
}
