// Stand-in for the C/C++ language engine's OCDirective: a preprocessor directive.
package com.jetbrains.cidr.lang.psi;

public interface OCDirective extends OCElement {
}
