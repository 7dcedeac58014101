// Stand-in for the C/C++ language engine's OCCompoundInitializer: a compound initializer of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCCompoundInitializer extends OCExpression {
  java.util.List<OCExpression> getInitializerExpressions();
}
