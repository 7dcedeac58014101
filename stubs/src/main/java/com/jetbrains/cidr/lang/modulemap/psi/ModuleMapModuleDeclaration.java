// Stand-in for the module map language's PSI of a module declaration (part of the C/C++ language engine).
package com.jetbrains.cidr.lang.modulemap.psi;

import com.intellij.psi.PsiElement;

public interface ModuleMapModuleDeclaration extends PsiElement {
}
