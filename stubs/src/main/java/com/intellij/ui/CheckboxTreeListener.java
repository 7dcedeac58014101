// Stand-in for the host platform's CheckboxTreeListener: told when a node of a CheckboxTreeBase is checked or unchecked.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public interface CheckboxTreeListener {
  default void nodeStateChanged(@NotNull CheckedTreeNode node) {
  }
}
