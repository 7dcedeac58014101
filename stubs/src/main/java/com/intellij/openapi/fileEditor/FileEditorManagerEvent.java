// Stand-in for the host platform's FileEditorManagerEvent: a change of the selected editor file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the manager and the old and new file and editor of one selection change, fixed at
 * construction; the three-argument form leaves both editors null.
 */
public class FileEditorManagerEvent {
  private final FileEditorManager manager;
  private final VirtualFile oldFile;
  private final VirtualFile newFile;

  public FileEditorManagerEvent(@NotNull FileEditorManager manager, @Nullable VirtualFile oldFile, @Nullable VirtualFile newFile) {
    this.manager = manager;
    this.oldFile = oldFile;
    this.newFile = newFile;
    this.oldEditor = null;
    this.newEditor = null;
  }

  private final FileEditor oldEditor;
  private final FileEditor newEditor;

  public FileEditorManagerEvent(@NotNull FileEditorManager manager, @Nullable VirtualFile oldFile, @Nullable FileEditor oldEditor,
                                @Nullable VirtualFile newFile, @Nullable FileEditor newEditor) {
    this.manager = manager;
    this.oldFile = oldFile;
    this.newFile = newFile;
    this.oldEditor = oldEditor;
    this.newEditor = newEditor;
  }

  public @Nullable FileEditor getOldEditor() {
    return oldEditor;
  }

  public @Nullable FileEditor getNewEditor() {
    return newEditor;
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
