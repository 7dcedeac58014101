// Stand-in for the C-family language engine's OCPragma: a #pragma directive.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;

public interface OCPragma extends PsiElement {
}
