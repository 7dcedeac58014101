// Stand-in for the C/C++ language engine's OCContinueStatement: a continue statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCContinueStatement extends OCStatement {
}
