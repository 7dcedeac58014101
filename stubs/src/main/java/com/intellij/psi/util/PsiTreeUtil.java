// Stand-in for the host platform's PsiTreeUtil: walks over PsiElement parents, children and siblings.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class PsiTreeUtil {
  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    return getNonStrictParentOfType(element.getParent(), aClass);
  }

  @SuppressWarnings("unchecked")
  public static @Nullable <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    // This loop serves the getParentOfType and getTopmostParentOfType calls that take one class
    // and no stop classes. It climbs past a PsiFile into its directories, where the platform's
    // parent searches return null on reaching a file that is not of the class.
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return (T)e;
    }
    return null;
  }

  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static @Nullable <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element, Class<? extends T> @NotNull ... classes) {
    // Like the single-class loop, this also climbs past a PsiFile, where the platform stops.
    for (PsiElement e = element; e != null; e = e.getParent()) {
      for (Class<? extends T> c : classes) {
        if (c.isInstance(e)) return (T)e;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static @Nullable <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child : element.getChildren()) {
      if (aClass.isInstance(child)) return (T)child;
      T found = findChildOfType(child, aClass);
      if (found != null) return found;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static @NotNull <T extends PsiElement> Collection<T> findChildrenOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child : element.getChildren()) {
      if (aClass.isInstance(child)) result.add((T)child);
      result.addAll(findChildrenOfType(child, aClass));
    }
    return result;
  }

  /** The nearest earlier sibling (or the element itself when not strict) of the given element type, each one passed over given to the consumer. */
  public static @Nullable PsiElement findSiblingBackward(@NotNull PsiElement element, @NotNull IElementType elementType, boolean strict,
                                                         @Nullable Consumer<? super PsiElement> consumer) {
    for (PsiElement e = strict ? element.getPrevSibling() : element; e != null; e = e.getPrevSibling()) {
      ASTNode node = e.getNode();
      if (node != null && node.getElementType() == elementType) return e;
      if (consumer != null) consumer.accept(e);
    }
    return null;
  }

  public static @Nullable <T extends PsiElement> T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child : element.getChildren()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  public static @Nullable PsiElement skipParentsOfType(@Nullable PsiElement element, Class<?> @NotNull ... parentClasses) {
    if (element == null) return null;
    PsiElement current = element;
    while (true) {
      PsiElement parent = current.getParent();
      if (parent == null || !isInstance(parent, parentClasses)) return current;
      current = parent;
    }
  }

  private static boolean isInstance(@NotNull Object o, Class<?> @NotNull ... classes) {
    for (Class<?> aClass : classes) {
      if (aClass.isInstance(o)) return true;
    }
    return false;
  }

  /** With no syntax trees built here there is no copy to find the element in. */
  public static @Nullable <T extends PsiElement> T findSameElementInCopy(@Nullable T element, @NotNull com.intellij.psi.PsiFile copy) {
    // This is null for every element here, a non-null one too; the platform returns the element
    // found at the same place in the copy's tree.
    return null;
  }

  @SuppressWarnings("unchecked")
  public static @NotNull <T extends PsiElement> Collection<T> collectElementsOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    if (aClass.isInstance(element)) result.add((T)element);
    for (PsiElement child : element.getChildren()) {
      result.addAll(collectElementsOfType(child, aClass));
    }
    return result;
  }

  public static @Nullable PsiElement skipWhitespacesBackward(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement prev = element.getPrevSibling();
    while (prev instanceof com.intellij.psi.PsiWhiteSpace) prev = prev.getPrevSibling();
    return prev;
  }

  /** Whether the element or any element under it is an error node of the syntax tree. */
  public static boolean hasErrorElements(@NotNull PsiElement element) {
    com.intellij.lang.ASTNode node = element.getNode();
    if (node != null && node.getElementType() == com.intellij.psi.TokenType.ERROR_ELEMENT) return true;
    for (PsiElement child : element.getChildren()) {
      if (hasErrorElements(child)) return true;
    }
    return false;
  }

  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (element == null) return null;
    return getNonStrictParentOfType(strict ? element.getParent() : element, aClass);
  }

  public static @NotNull <T extends PsiElement> java.util.List<T> getChildrenOfTypeAsList(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    java.util.List<T> result = new java.util.ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }

  /** Visits the element and its descendants, depth first, until the processor returns false. */
  public static <T extends PsiElement> boolean processElements(@Nullable PsiElement element, @NotNull com.intellij.psi.search.PsiElementProcessor<T> processor) {
    if (element == null) return true;
    @SuppressWarnings("unchecked") T t = (T)element;
    if (!processor.execute(t)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  /** The first leaf under the element (the element itself when it has no children). */
  public static @NotNull PsiElement getDeepestFirst(@NotNull PsiElement element) {
    PsiElement result = element;
    while (result.getFirstChild() != null) {
      result = result.getFirstChild();
    }
    return result;
  }

  /** The last leaf under the element (the element itself when it has no children). */
  public static @NotNull PsiElement getDeepestLast(@NotNull PsiElement element) {
    PsiElement result = element;
    while (result.getLastChild() != null) {
      result = result.getLastChild();
    }
    return result;
  }

  /** The leaf after the element in the tree, or null at the end of the file. */
  public static @Nullable PsiElement nextLeaf(@NotNull PsiElement element) {
    PsiElement current = element;
    while (current != null && !(current instanceof com.intellij.psi.PsiFile)) {
      PsiElement next = current.getNextSibling();
      if (next != null) return getDeepestFirst(next);
      current = current.getParent();
    }
    return null;
  }

  /** The leaf before the element in the tree, or null at the start of the file. */
  public static @Nullable PsiElement prevLeaf(@NotNull PsiElement element) {
    PsiElement current = element;
    while (current != null && !(current instanceof com.intellij.psi.PsiFile)) {
      PsiElement prev = current.getPrevSibling();
      if (prev != null) return getDeepestLast(prev);
      current = current.getParent();
    }
    return null;
  }

  /** The outermost ancestor of the element (not the element itself) that is of the class. */
  public static @Nullable <T extends PsiElement> T getTopmostParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    T answer = getParentOfType(element, aClass);
    while (answer != null) {
      T next = getParentOfType(answer, aClass);
      if (next == null) break;
      answer = next;
    }
    return answer;
  }

  /** The nearest element holding both. */
  public static @Nullable PsiElement findCommonParent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    if (element1 == null || element2 == null) return null;
    for (PsiElement e = element1; e != null; e = e.getParent()) {
      if (isAncestor(e, element2, false)) return e;
    }
    return null;
  }

  public static boolean isAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    if (ancestor == null) return false;
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      if (e == ancestor) return true;
    }
    return false;
  }

  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    // This strict search also climbs past a PsiFile, unlike the platform's, which stops at the
    // file.
    for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
      for (Class<? extends T> c : classes) {
        if (c.isInstance(e)) return c.cast(e);
      }
    }
    return null;
  }

  /** The nearest parent of the class, not looking past a parent of the stop classes. */
  @SafeVarargs
  public static @Nullable <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict,
                                                                  @NotNull Class<? extends PsiElement> @NotNull ... stopAt) {
    // Stop classes are checked only after the class itself, so an element of both is returned.
    // Past a PsiFile the climb goes on here, where the platform returns null.
    for (PsiElement e = element == null ? null : (strict ? element.getParent() : element); e != null; e = e.getParent()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
      for (Class<? extends PsiElement> stop : stopAt) {
        if (stop.isInstance(e)) return null;
      }
    }
    return null;
  }

  public static @Nullable <T extends PsiElement> T getNextSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement next = sibling.getNextSibling(); next != null; next = next.getNextSibling()) {
      if (aClass.isInstance(next)) return aClass.cast(next);
    }
    return null;
  }

  public static @Nullable <T extends PsiElement> T getPrevSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement prev = sibling.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (aClass.isInstance(prev)) return aClass.cast(prev);
    }
    return null;
  }

  /** The elements below the given one that are of any of the classes, parents before children. */
  @SafeVarargs
  @SuppressWarnings("unchecked")
  public static @NotNull <T extends PsiElement> Collection<T> findChildrenOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T> @NotNull ... classes) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child : element.getChildren()) {
      if (isInstance(child, classes)) result.add((T)child);
      result.addAll(findChildrenOfAnyType(child, classes));
    }
    return result;
  }
}
