// Stand-in for the C/C++ language engine's OCMacroCallArgument: one argument of a macro call, as written.
package com.jetbrains.cidr.lang.psi;

public interface OCMacroCallArgument extends OCElement {
}
