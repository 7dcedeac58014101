// Stand-in for the C-family language engine's OCDefineDirective: a #define directive.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;

public interface OCDefineDirective extends PsiElement {
}
