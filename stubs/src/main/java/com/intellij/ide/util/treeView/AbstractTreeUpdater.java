// Stand-in for the host platform's AbstractTreeUpdater: queues the updates of a built tree.
package com.intellij.ide.util.treeView;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTreeUpdater {
  private final AbstractTreeBuilder myBuilder;

  protected AbstractTreeUpdater(@NotNull AbstractTreeBuilder builder) {
    myBuilder = builder;
  }
}
