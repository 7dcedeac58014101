// Stand-in for the C/C++ language engine's OCProperty: an Objective-C @property.
package com.jetbrains.cidr.lang.psi;

public interface OCProperty extends OCElement {
  OCDeclaration getDeclaration();

  OCPropertyAttributesList getPropertyAttributesList();
}
