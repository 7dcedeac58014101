// Stand-in for the host platform's VFileMoveEvent: a file moved to another directory.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's class, this stub has no getNewParent; only getNewPath and getPath reveal
 * the new parent.
 */
public class VFileMoveEvent extends VFileEvent {
  private final VirtualFile file;
  private final VirtualFile oldParent;
  private final VirtualFile newParent;

  public VFileMoveEvent(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile oldParent, @NotNull VirtualFile newParent) {
    super(requestor);
    this.file = file;
    this.oldParent = oldParent;
    this.newParent = newParent;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  public @NotNull String getOldPath() {
    return oldParent.getPath() + "/" + file.getName();
  }

  public @NotNull String getNewPath() {
    return newParent.getPath() + "/" + file.getName();
  }

  @Override
  public @NotNull String getPath() {
    return getNewPath();
  }

  public @NotNull VirtualFile getOldParent() {
    return oldParent;
  }
}
