// Stand-in for the host platform's AbstractTreeStructure: the elements of a tree, from its root element down.
package com.intellij.ide.util.treeView;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTreeStructure {
  public abstract @NotNull Object getRootElement();

  public abstract Object @NotNull [] getChildElements(@NotNull Object element);
}
