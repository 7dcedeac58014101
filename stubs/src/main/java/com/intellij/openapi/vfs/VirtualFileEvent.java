// Stand-in for the host platform's VirtualFileEvent: a change of a virtual file.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
  private final VirtualFile myFile;
  private final VirtualFile myParent;

  public VirtualFileEvent(@Nullable Object requestor, @NotNull VirtualFile file, @Nullable VirtualFile parent) {
    super(requestor != null ? requestor : file);
    myFile = file;
    myParent = parent;
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }

  public @Nullable VirtualFile getParent() {
    return myParent;
  }

  public @Nullable Object getRequestor() {
    return getSource();
  }

  /** Whether the change comes from saving a document; the requestor tells. */
  public boolean isFromSave() {
    return getRequestor() instanceof com.intellij.openapi.fileEditor.FileDocumentManager;
  }
}
