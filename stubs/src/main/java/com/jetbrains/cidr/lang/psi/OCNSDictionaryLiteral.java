// Stand-in for the C/C++ language engine's OCNSDictionaryLiteral: an Objective-C dictionary literal, @{...}.
package com.jetbrains.cidr.lang.psi;

public interface OCNSDictionaryLiteral extends OCExpression {
  java.util.List<OCExpression> getElements();
}
