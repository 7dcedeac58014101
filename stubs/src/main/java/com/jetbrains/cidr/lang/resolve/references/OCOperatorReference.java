// Stand-in for the C/C++ language engine's OCOperatorReference: the reference of an overloaded operator use.
package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.psi.PsiReference;

public interface OCOperatorReference extends PsiReference {
}
