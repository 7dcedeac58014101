// Stand-in for the host platform's GlobalInspectionContextUtil: finds the reference-graph node of an element.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GlobalInspectionContextUtil {
  private GlobalInspectionContextUtil() {
  }

  /** The node of the element's nearest named parent; the host builds no reference graph here, so the node only names it. */
  public static @NotNull RefElement retrieveRefElement(@NotNull PsiElement element, @NotNull GlobalInspectionContext globalContext) {
    PsiElement named = element;
    while (named != null && !(named instanceof PsiNamedElement)) named = named.getParent();
    PsiElement target = named != null ? named : element;
    String name = target instanceof PsiNamedElement ? ((PsiNamedElement)target).getName() : null;
    return new RefElement() {
      @Override
      public @Nullable PsiElement getPsiElement() {
        return target;
      }

      @Override
      public @NotNull String getName() {
        return name != null ? name : "";
      }
    };
  }
}
