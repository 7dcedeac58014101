// Stand-in for the Doxygen language engine's DxTypes: the element types of Doxygen comments.
package com.jetbrains.cidr.doxygen.psi;

import com.intellij.psi.tree.IElementType;

public interface DxTypes {
  IElementType DOC_COMMENT_DATA = new IElementType("DOC_COMMENT_DATA", null);
}
