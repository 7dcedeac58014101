// Stand-in for the C/C++ language engine's OCElementType: the element type of Objective-C/C++ tokens and nodes.
package com.jetbrains.cidr.lang.parser;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class OCElementType extends IElementType {
  public OCElementType(@NotNull String debugName) {
    super(debugName, null);
  }

  /** The type the light (preprocessor-level) lexer gives this token; the stand-in keeps one type for both. */
  public @NotNull IElementType getLightType() {
    return this;
  }
}
