// Stand-in for the C/C++ language engine's OCBreakStatement: a break statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCBreakStatement extends OCStatement {
}
