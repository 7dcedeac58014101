// Stand-in for the C/C++ language engine's OCSynthesizeProperty: one property of an Objective-C @synthesize.
package com.jetbrains.cidr.lang.psi;

public interface OCSynthesizeProperty extends OCElement {
}
