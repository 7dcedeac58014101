// Stand-in for the C/C++ language engine's NamedNodeStructure: a light-tree node structure that gives each node's text itself.
package com.jetbrains.cidr.lang.symbols;

import com.intellij.lang.NodeStructure;
import org.jetbrains.annotations.NotNull;

public interface NamedNodeStructure<T> extends NodeStructure<T> {
  @NotNull String getNodeText(@NotNull T node);
}
