// Stand-in for the C/C++ language engine's OCCategoryName: the name of an Objective-C category, `@interface A (Name)`.
package com.jetbrains.cidr.lang.psi;

public interface OCCategoryName extends OCElement {
  String getName();
}
