// Stand-in for the C/C++ language engine's OCSwitchStatement.
package com.jetbrains.cidr.lang.psi;

public interface OCSwitchStatement extends OCElement {
}
