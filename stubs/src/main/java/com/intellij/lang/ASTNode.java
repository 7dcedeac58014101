// Stand-in for the host platform's ASTNode: a node of the syntax tree with its element type.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface ASTNode {
  @NotNull IElementType getElementType();
}
