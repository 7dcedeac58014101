// Stand-in for the C/C++ language engine's OCStatement: a statement of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCStatement extends OCElement {
}
