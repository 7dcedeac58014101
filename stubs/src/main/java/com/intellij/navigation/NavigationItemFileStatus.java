// Stand-in for the host platform's NavigationItemFileStatus: the version-control state of the file behind a navigation item or tree node.
package com.intellij.navigation;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.vcs.FileStatus;
import org.jetbrains.annotations.NotNull;

public final class NavigationItemFileStatus {
  private NavigationItemFileStatus() {
  }

  public static @NotNull FileStatus get(Object item) {
    return item instanceof AbstractTreeNode<?> node ? node.getFileStatus() : FileStatus.NOT_CHANGED;
  }
}
