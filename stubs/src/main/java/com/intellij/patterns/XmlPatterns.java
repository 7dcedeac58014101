// Stand-in for the host platform's XmlPatterns: conditions on XML tags, attributes and attribute values.
package com.intellij.patterns;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class XmlPatterns extends PlatformPatterns {
  public static @NotNull XmlElementPattern<XmlTag> xmlTag() {
    return new XmlElementPattern<>(XmlTag.class::isInstance);
  }

  public static @NotNull XmlElementPattern<XmlAttribute> xmlAttribute(@NotNull String name) {
    return new XmlElementPattern<>(o -> o instanceof XmlAttribute && name.equals(((XmlAttribute)o).getName()));
  }

  public static @NotNull XmlElementPattern<XmlAttributeValue> xmlAttributeValue() {
    return new XmlElementPattern<>(XmlAttributeValue.class::isInstance);
  }

  @SafeVarargs
  public static <T> @NotNull ElementPattern<T> or(ElementPattern<? extends T> @NotNull ... patterns) {
    return new ElementPattern<T>() {
      @Override
      public boolean accepts(@Nullable Object o) {
        // Each pattern gets a fresh context, so what one saves is lost; the platform's or passes
        // the caller's context to each.
        for (ElementPattern<? extends T> pattern : patterns) {
          if (pattern.accepts(o)) return true;
        }
        return false;
      }
    };
  }

  public static class XmlElementPattern<T extends PsiElement> implements ElementPattern<T> {
    private final Predicate<Object> myCondition;

    XmlElementPattern(@NotNull Predicate<Object> condition) {
      myCondition = condition;
    }

    @Override
    public boolean accepts(@Nullable Object o) {
      return myCondition.test(o);
    }

    private @NotNull XmlElementPattern<T> and(@NotNull Predicate<Object> condition) {
      return new XmlElementPattern<>(myCondition.and(condition));
    }

    public @NotNull XmlElementPattern<T> withName(@NotNull String name) {
      // Only tags pass, so an attribute pattern given a name matches nothing; the platform's
      // attribute patterns check the attribute's name.
      return and(o -> o instanceof XmlTag && name.equals(((XmlTag)o).getName()));
    }

    /** The element itself or one of its ancestors matches the pattern. */
    public @NotNull XmlElementPattern<T> inside(@NotNull ElementPattern<? extends PsiElement> pattern) {
      return and(o -> {
        for (PsiElement element = (PsiElement)o; element != null; element = element.getParent()) {
          if (pattern.accepts(element)) return true;
        }
        return false;
      });
    }

    public @NotNull XmlElementPattern<T> inVirtualFile(@NotNull ElementPattern<? extends VirtualFile> filePattern) {
      return and(o -> {
        PsiFile file = ((PsiElement)o).getContainingFile();
        return file != null && filePattern.accepts(file.getVirtualFile());
      });
    }
  }
}
