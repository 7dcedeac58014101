// Stand-in for the host platform's PsiElementPattern: conditions on a PSI element.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class PsiElementPattern<T extends PsiElement> implements ElementPattern<T> {
  private final Predicate<Object> myCondition;

  public PsiElementPattern(@NotNull Class<T> aClass) {
    this(aClass::isInstance);
  }

  protected PsiElementPattern(@NotNull Predicate<Object> condition) {
    myCondition = condition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return myCondition.test(o);
  }

  public @NotNull PsiElementPattern<T> inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
    return new PsiElementPattern<>(myCondition.and(o -> {
      PsiFile file = ((PsiElement)o).getContainingFile();
      return file != null && filePattern.accepts(file.getVirtualFile());
    }));
  }

  protected @NotNull Capture<T> and(@NotNull Predicate<Object> condition) {
    return new Capture<>(o -> accepts(o) && condition.test(o));
  }

  private static @Nullable PsiElement ancestor(@Nullable Object o, int level) {
    PsiElement element = o instanceof PsiElement ? (PsiElement)o : null;
    for (int i = 0; i < level && element != null; i++) element = element.getParent();
    return element;
  }

  public @NotNull Capture<T> withText(@NotNull String text) {
    return and(o -> text.equals(((PsiElement)o).getText()));
  }

  public @NotNull Capture<T> withParent(@NotNull Class<? extends PsiElement> aClass) {
    return withSuperParent(1, aClass);
  }

  public @NotNull Capture<T> withParent(@NotNull ElementPattern<?> pattern) {
    return withSuperParent(1, pattern);
  }

  public @NotNull Capture<T> withSuperParent(int level, @NotNull Class<? extends PsiElement> aClass) {
    return and(o -> aClass.isInstance(ancestor(o, level)));
  }

  public @NotNull Capture<T> withSuperParent(int level, @NotNull ElementPattern<?> pattern) {
    return and(o -> {
      PsiElement parent = ancestor(o, level);
      return parent != null && pattern.accepts(parent);
    });
  }

  public @NotNull Capture<T> withChild(@NotNull ElementPattern<?> pattern) {
    return and(o -> {
      for (PsiElement child : ((PsiElement)o).getChildren()) {
        if (pattern.accepts(child)) return true;
      }
      return false;
    });
  }

  /** The first child that is not whitespace or a comment matches the pattern. */
  public @NotNull Capture<T> withFirstNonWhitespaceChild(@NotNull ElementPattern<?> pattern) {
    return and(o -> {
      for (PsiElement child = ((PsiElement)o).getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof com.intellij.psi.PsiWhiteSpace || child instanceof com.intellij.psi.PsiComment) continue;
        return pattern.accepts(child);
      }
      return false;
    });
  }

  @SuppressWarnings("unchecked")
  public @NotNull Capture<T> with(@NotNull PatternCondition<? super T> condition) {
    return and(o -> condition.accepts((T)o, null));
  }

  /** A pattern of PSI elements that its conditions can be added to. */
  public static class Capture<T extends PsiElement> extends PsiElementPattern<T> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }

    protected Capture(@NotNull Predicate<Object> condition) {
      super(condition);
    }

    @Override
    public @NotNull Capture<T> inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
      return and(o -> {
        PsiFile file = ((PsiElement)o).getContainingFile();
        return file != null && filePattern.accepts(file.getVirtualFile());
      });
    }
  }
}
