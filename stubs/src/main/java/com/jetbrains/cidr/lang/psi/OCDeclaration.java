// Stand-in for the C/C++ language engine's OCDeclaration: a declaration with its type and declarators.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface OCDeclaration extends OCElement {
  @Nullable OCTypeElement getTypeElement();
}
