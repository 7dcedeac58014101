// Stand-in for the C/C++ language engine's OCCodeFragment: a piece of code typed outside a file (a debugger expression).
package com.jetbrains.cidr.lang.psi;

public interface OCCodeFragment extends OCFile {
}
