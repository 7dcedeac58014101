// Stand-in for the host platform's FileEditorManagerEvent: a change of the selected editor file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileEditorManagerEvent {
  private final FileEditorManager manager;
  private final VirtualFile oldFile;
  private final VirtualFile newFile;

  public FileEditorManagerEvent(@NotNull FileEditorManager manager, @Nullable VirtualFile oldFile, @Nullable VirtualFile newFile) {
    this.manager = manager;
    this.oldFile = oldFile;
    this.newFile = newFile;
  }

  public @NotNull FileEditorManager getManager() {
    return manager;
  }

  public @Nullable VirtualFile getOldFile() {
    return oldFile;
  }

  public @Nullable VirtualFile getNewFile() {
    return newFile;
  }
}
