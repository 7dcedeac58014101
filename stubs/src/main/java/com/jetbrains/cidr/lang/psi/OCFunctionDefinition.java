// Stand-in for the C/C++ language engine's OCFunctionDefinition.
package com.jetbrains.cidr.lang.psi;

public interface OCFunctionDefinition extends OCFunctionDeclaration {
}
