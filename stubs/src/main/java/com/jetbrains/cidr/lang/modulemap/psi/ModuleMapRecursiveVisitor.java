// Stand-in for the module map language's recursive PSI visitor (part of the C/C++ language engine).
package com.jetbrains.cidr.lang.modulemap.psi;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class ModuleMapRecursiveVisitor extends PsiElementVisitor {
  /** Visits the element's children, each by its kind. */
  @Override
  public void visitElement(@NotNull PsiElement element) {
    for (PsiElement child : element.getChildren()) {
      if (child instanceof ModuleMapModuleDeclaration declaration) visitModuleDeclaration(declaration);
      else if (child instanceof PsiComment comment) visitComment(comment);
      else visitElement(child);
    }
  }

  public void visitModuleDeclaration(@NotNull ModuleMapModuleDeclaration o) {
    visitElement(o);
  }
}
