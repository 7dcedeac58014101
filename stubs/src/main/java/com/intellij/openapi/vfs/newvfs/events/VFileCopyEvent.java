// Stand-in for the host platform's VFileCopyEvent: a file copied into a directory under a new name.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCopyEvent extends VFileEvent {
  private final VirtualFile file;
  private final VirtualFile newParent;
  private final String newChildName;

  public VFileCopyEvent(Object requestor, @NotNull VirtualFile original, @NotNull VirtualFile newParent, @NotNull String newChildName) {
    super(requestor);
    this.file = original;
    this.newParent = newParent;
    this.newChildName = newChildName;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  public @NotNull VirtualFile getNewParent() {
    return newParent;
  }

  public @NotNull String getNewChildName() {
    return newChildName;
  }

  @Override
  public @NotNull String getPath() {
    return newParent.getPath() + "/" + newChildName;
  }

  /** The copy, found by its path. */
  public @Nullable VirtualFile findCreatedFile() {
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(getPath());
  }
}
