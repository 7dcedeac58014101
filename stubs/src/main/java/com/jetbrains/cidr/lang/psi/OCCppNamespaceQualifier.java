// Stand-in for the C/C++ language engine's OCCppNamespaceQualifier: the "a::b::" before a name.
package com.jetbrains.cidr.lang.psi;

public interface OCCppNamespaceQualifier extends OCElement {
}
