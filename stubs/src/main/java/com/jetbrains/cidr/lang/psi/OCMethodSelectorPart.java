// Stand-in for the C/C++ language engine's OCMethodSelectorPart: one part of an Objective-C method selector with its parameter.
package com.jetbrains.cidr.lang.psi;

public interface OCMethodSelectorPart extends OCElement {
  OCDeclarator getParameter();
  String getName();
  com.jetbrains.cidr.lang.types.OCType getType();
}
