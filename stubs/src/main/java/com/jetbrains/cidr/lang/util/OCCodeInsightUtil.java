// Stand-in for the C/C++ language engine's OCCodeInsightUtil: questions about code the editor's fixes ask.
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class OCCodeInsightUtil {
  private OCCodeInsightUtil() {
  }

  /** Whether evaluating the element may change state; without the engine's analysis that cannot be ruled out. */
  public static boolean hasSideEffects(@NotNull PsiElement element) {
    return true;
  }

  /** Whether the symbol has no name written in the code (an anonymous struct or field). */
  public static boolean isUnnamed(@NotNull com.jetbrains.cidr.lang.symbols.OCSymbol symbol) {
    return symbol.getName().isEmpty();
  }

  /** Opens the file of the marker when asked to; no editor selection exists here. */
  public static void showCallableInEditorAndSelectBody(@NotNull com.intellij.psi.PsiFile file, @NotNull com.intellij.openapi.editor.RangeMarker marker,
                                                       @NotNull java.util.function.BooleanSupplier shouldShow) {
    com.intellij.openapi.vfs.VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || !marker.isValid() || !shouldShow.getAsBoolean()) return;
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(file.getProject())
      .openTextEditor(new com.intellij.openapi.fileEditor.OpenFileDescriptor(file.getProject(), virtualFile), true);
  }

  /** The declarators in the element's subtree. */
  public static @NotNull java.util.Set<com.intellij.psi.PsiNamedElement> collectDeclarators(@NotNull PsiElement element) {
    java.util.Set<com.intellij.psi.PsiNamedElement> result = new java.util.LinkedHashSet<>();
    for (com.jetbrains.cidr.lang.psi.OCDeclarator declarator : com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(element, com.jetbrains.cidr.lang.psi.OCDeclarator.class)) {
      if (declarator instanceof com.intellij.psi.PsiNamedElement) result.add((com.intellij.psi.PsiNamedElement)declarator);
    }
    return result;
  }

  /** The elements of the declarator's file whose reference resolves to it. */
  public static @NotNull java.util.List<PsiElement> getReferences(@NotNull com.intellij.psi.PsiNamedElement declarator) {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    for (PsiElement e : com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(declarator.getContainingFile(), PsiElement.class)) {
      com.intellij.psi.PsiReference reference = e.getReference();
      if (reference != null && reference.resolve() == declarator) result.add(e);
    }
    return result;
  }

  /** Renames the declarator and its usages; the engine's tree is not here to rename in. */
  public static void renameDeclaratorAndUsages(@NotNull com.intellij.psi.PsiNamedElement declarator, @NotNull String newName, @NotNull java.util.List<PsiElement> usages) {
    throw new com.intellij.util.IncorrectOperationException("No syntax tree to rename " + declarator.getName() + " in");
  }
}
