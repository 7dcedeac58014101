// Stand-in for the C/C++ language engine's OCArrayToPointerChanger: turns array types into pointer types; without pointer types here a type stays as it is.
package com.jetbrains.cidr.lang.types.visitors;

public final class OCArrayToPointerChanger extends OCTypeCloneVisitor {
  public static final OCArrayToPointerChanger INSTANCE = new OCArrayToPointerChanger();

  private OCArrayToPointerChanger() {
    super(true);
  }
}
