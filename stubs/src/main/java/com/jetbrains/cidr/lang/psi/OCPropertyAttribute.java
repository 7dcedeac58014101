// Stand-in for the C/C++ language engine's OCPropertyAttribute: one attribute of an Objective-C property.
package com.jetbrains.cidr.lang.psi;

public interface OCPropertyAttribute extends OCElement {
}
