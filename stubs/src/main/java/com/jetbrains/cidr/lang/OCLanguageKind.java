// Stand-in for the C/C++/Objective-C language engine's OCLanguageKind: the language dialect of a file.
package com.jetbrains.cidr.lang;

public interface OCLanguageKind {
  boolean isCpp();

  boolean isObjC();

  boolean isCuda();
}
