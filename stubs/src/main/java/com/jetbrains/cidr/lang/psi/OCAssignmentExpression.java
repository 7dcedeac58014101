// Stand-in for the C/C++ language engine's OCAssignmentExpression: an assignment expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;
import org.jetbrains.annotations.Nullable;

public interface OCAssignmentExpression extends OCExpression {
  OCExpression getReceiverExpression();

  OCExpression getSourceExpression();

  com.jetbrains.cidr.lang.parser.OCPunctuatorElementType getOperationSign();

}
