// Stand-in for the C/C++ language engine's OCVisitor: the visitor of the C-family syntax tree; it visits nothing by itself.
package com.jetbrains.cidr.lang.psi.visitors;

import com.intellij.psi.PsiElementVisitor;

public class OCVisitor extends PsiElementVisitor {
}
