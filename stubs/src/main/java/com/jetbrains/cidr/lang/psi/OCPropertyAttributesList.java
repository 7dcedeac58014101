// Stand-in for the C/C++ language engine's OCPropertyAttributesList: the attributes of an Objective-C property, (nonatomic, readonly).
package com.jetbrains.cidr.lang.psi;

public interface OCPropertyAttributesList extends OCElement {
  java.util.List<OCPropertyAttribute> getAttributes();
}
