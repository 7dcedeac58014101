// Stand-in for the C/C++ language engine's OCExpression.
package com.jetbrains.cidr.lang.psi;

public interface OCExpression extends OCElement {
}
