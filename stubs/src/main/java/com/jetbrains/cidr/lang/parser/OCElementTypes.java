// Stand-in for the C/C++ language engine's OCElementTypes: the composite node types of the C-family syntax tree the callers name.
package com.jetbrains.cidr.lang.parser;

public interface OCElementTypes {
  OCElementType CONDITION = new OCElementType("CONDITION");
}
