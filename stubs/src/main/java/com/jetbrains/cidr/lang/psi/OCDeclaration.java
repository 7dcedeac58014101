// Stand-in for the C/C++ language engine's OCDeclaration: a declaration of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;
import org.jetbrains.annotations.Nullable;

public interface OCDeclaration extends OCElement {
  java.util.List<OCDeclarator> getDeclarators();

  boolean isTypedef();

  boolean isStatic();

  OCTypeElement getTypeElement();

  com.jetbrains.cidr.lang.types.OCType getResolvedType();

  com.jetbrains.cidr.lang.types.OCType getType();

}
