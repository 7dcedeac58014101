// Stand-in for the C/C++ language engine's OCPreprocessorDirectiveElementType: the element type of preprocessor directive nodes.
package com.jetbrains.cidr.lang.parser;

import org.jetbrains.annotations.NotNull;

public class OCPreprocessorDirectiveElementType extends OCElementType {
  public OCPreprocessorDirectiveElementType(@NotNull String debugName) {
    super(debugName);
  }
}
