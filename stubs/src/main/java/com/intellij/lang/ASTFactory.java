// Stand-in for the host platform's ASTFactory: creates the syntax tree nodes of a language; null leaves the default node.
package com.intellij.lang;

import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class ASTFactory {
  public CompositeElement createComposite(@NotNull IElementType type) {
    return null;
  }
}
