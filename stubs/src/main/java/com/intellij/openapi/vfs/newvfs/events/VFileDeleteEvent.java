// Stand-in for the host platform's VFileDeleteEvent: a change of the virtual file system to one file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileDeleteEvent extends VFileEvent {
  private final VirtualFile file;

  public VFileDeleteEvent(Object requestor, @NotNull VirtualFile file) {
    super(requestor);
    this.file = file;
  }

  @Override
  public @NotNull VirtualFile getFile() {
    return file;
  }

  @Override
  public @NotNull String getPath() {
    return file.getPath();
  }
}
