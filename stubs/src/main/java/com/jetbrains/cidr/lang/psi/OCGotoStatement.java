// Stand-in for the C/C++ language engine's OCGotoStatement: a goto statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCGotoStatement extends OCStatement {
}
