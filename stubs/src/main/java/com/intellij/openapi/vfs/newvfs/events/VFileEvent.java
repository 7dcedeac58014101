// Stand-in for the host platform's VFileEvent: one change of the virtual file system, by path.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VFileEvent {
  private final Object requestor;

  protected VFileEvent(@Nullable Object requestor) {
    this.requestor = requestor;
  }

  public @Nullable Object getRequestor() {
    return requestor;
  }

  public abstract @NotNull String getPath();

  public abstract @Nullable VirtualFile getFile();

  /** Whether the change was found by a refresh of the file system (made outside the IDE). */
  public boolean isFromRefresh() {
    return false;
  }

  /** Whether the change is the saving of a document. */
  public boolean isFromSave() {
    return false;
  }
}
