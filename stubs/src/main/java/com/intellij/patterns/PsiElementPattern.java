// Stand-in for the host platform's PsiElementPattern: conditions on a PSI element.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.util.ProcessingContext;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class PsiElementPattern<T extends PsiElement> implements ElementPattern<T> {
  private final BiPredicate<Object, ProcessingContext> myCondition;

  public PsiElementPattern(@NotNull Class<T> aClass) {
    this(aClass::isInstance);
  }

  protected PsiElementPattern(@NotNull Predicate<Object> condition) {
    this((o, context) -> condition.test(o));
  }

  protected PsiElementPattern(@NotNull BiPredicate<Object, ProcessingContext> condition) {
    myCondition = condition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  /** Matches with the context that conditions and saved captures share. */
  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    return myCondition.test(o, context);
  }

  public @NotNull PsiElementPattern<T> inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
    return new PsiElementPattern<>(myCondition.and((o, context) -> {
      PsiFile file = ((PsiElement)o).getContainingFile();
      return file != null && filePattern.accepts(file.getVirtualFile());
    }));
  }

  protected @NotNull Capture<T> andThat(@NotNull Predicate<Object> condition) {
    return andThat((o, context) -> condition.test(o));
  }

  protected @NotNull Capture<T> andThat(@NotNull BiPredicate<Object, ProcessingContext> condition) {
    return new Capture<>((o, context) -> accepts(o, context) && condition.test(o, context));
  }

  /** Matches what this pattern and the other one both match. */
  public @NotNull Capture<T> and(@NotNull ElementPattern<?> pattern) {
    return andThat((o, context) -> pattern.accepts(o, context));
  }

  /** Puts the matched element into the context under the key. */
  @SuppressWarnings("unchecked")
  public @NotNull Capture<T> save(@NotNull com.intellij.openapi.util.Key<? super T> key) {
    return andThat((o, context) -> {
      context.put(key, (T)o);
      return true;
    });
  }

  /** The element or one of its ancestors matches the pattern. */
  public @NotNull Capture<T> inside(@NotNull ElementPattern<?> pattern) {
    return andThat((o, context) -> {
      for (PsiElement element = (PsiElement)o; element != null && !(element instanceof PsiFile); element = element.getParent()) {
        if (pattern.accepts(element, context)) return true;
      }
      return false;
    });
  }

  private static @Nullable PsiElement ancestor(@Nullable Object o, int level) {
    PsiElement element = o instanceof PsiElement ? (PsiElement)o : null;
    for (int i = 0; i < level && element != null; i++) element = element.getParent();
    return element;
  }

  public @NotNull Capture<T> withText(@NotNull String text) {
    return andThat(o -> text.equals(((PsiElement)o).getText()));
  }

  public @NotNull Capture<T> withParent(@NotNull Class<? extends PsiElement> aClass) {
    return withSuperParent(1, aClass);
  }

  public @NotNull Capture<T> withParent(@NotNull ElementPattern<?> pattern) {
    return withSuperParent(1, pattern);
  }

  public @NotNull Capture<T> withSuperParent(int level, @NotNull Class<? extends PsiElement> aClass) {
    return andThat(o -> aClass.isInstance(ancestor(o, level)));
  }

  public @NotNull Capture<T> withSuperParent(int level, @NotNull ElementPattern<?> pattern) {
    return andThat((o, context) -> {
      PsiElement parent = ancestor(o, level);
      return parent != null && pattern.accepts(parent, context);
    });
  }

  public @NotNull Capture<T> withChild(@NotNull ElementPattern<?> pattern) {
    return andThat(o -> {
      for (PsiElement child : ((PsiElement)o).getChildren()) {
        // Each child is matched with a fresh context, so captures the child pattern saves are
        // lost; the platform passes the caller's context on.
        if (pattern.accepts(child)) return true;
      }
      return false;
    });
  }

  /** The first child that is not whitespace or a comment matches the pattern. */
  public @NotNull Capture<T> withFirstNonWhitespaceChild(@NotNull ElementPattern<?> pattern) {
    return andThat(o -> {
      for (PsiElement child = ((PsiElement)o).getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof com.intellij.psi.PsiWhiteSpace || child instanceof com.intellij.psi.PsiComment) continue;
        return pattern.accepts(child);
      }
      return false;
    });
  }

  @SuppressWarnings("unchecked")
  public @NotNull Capture<T> with(@NotNull PatternCondition<? super T> condition) {
    return andThat((o, context) -> condition.accepts((T)o, context));
  }

  /** A pattern of PSI elements that its conditions can be added to. */
  public static class Capture<T extends PsiElement> extends PsiElementPattern<T> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }

    protected Capture(@NotNull Predicate<Object> condition) {
      super(condition);
    }

    protected Capture(@NotNull BiPredicate<Object, ProcessingContext> condition) {
      super(condition);
    }

    @Override
    public @NotNull Capture<T> inVirtualFile(@NotNull ElementPattern<? extends com.intellij.openapi.vfs.VirtualFile> filePattern) {
      return andThat(o -> {
        PsiFile file = ((PsiElement)o).getContainingFile();
        // The file pattern is asked without the context here; the platform passes the match
        // context to it.
        return file != null && filePattern.accepts(file.getVirtualFile());
      });
    }
  }
}
