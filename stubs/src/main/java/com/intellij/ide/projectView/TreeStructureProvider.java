// Stand-in for the host platform's TreeStructureProvider: an extension that rearranges the children of project-view nodes.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface TreeStructureProvider {
  @NotNull Collection<AbstractTreeNode<?>> modify(@NotNull AbstractTreeNode<?> parent,
                                                  @NotNull Collection<AbstractTreeNode<?>> children,
                                                  @Nullable ViewSettings settings);

  /** The data a selection of this provider's nodes gives for the key; none by default. */
  default @Nullable Object getData(@NotNull Collection<AbstractTreeNode<?>> selected, @NotNull String dataId) {
    return null;
  }
}
