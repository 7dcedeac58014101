// Stand-in for the host platform's MarkExcludeRootAction: marks the selected directories as excluded.
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class MarkExcludeRootAction extends MarkRootActionBase {
  @Override
  protected void modifyRoots(@NotNull VirtualFile file, @NotNull ContentEntry entry) {
    // Throws here; the platform's action adds the file to the entry as an excluded folder.
    throw new UnsupportedOperationException("No module model to exclude " + file + " in");
  }

  @Override
  protected boolean isEnabled(@NotNull RootsSelection selection, @NotNull Module module) {
    return !selection.mySelectedDirectories.isEmpty();
  }
}
