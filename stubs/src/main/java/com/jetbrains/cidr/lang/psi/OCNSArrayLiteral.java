// Stand-in for the C/C++ language engine's OCNSArrayLiteral: an Objective-C array literal, @[...].
package com.jetbrains.cidr.lang.psi;

public interface OCNSArrayLiteral extends OCExpression {
  java.util.List<OCExpression> getElements();
}
