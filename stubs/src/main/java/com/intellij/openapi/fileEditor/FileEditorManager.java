// Stand-in for the host platform's FileEditorManager: the files open in editors of a project (no editor
// is shown here: opening a file records it as open).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManager {
  private static final Key<FileEditorManager> KEY = Key.create("FileEditorManager");
  private final List<VirtualFile> openFiles = new CopyOnWriteArrayList<>();

  public static @NotNull FileEditorManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      FileEditorManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new FileEditorManager();
        manager.project = project;
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor) {
    if (!openFiles.contains(file)) {
      openFiles.add(file);
      com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
      if (document != null) com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, project);
    }
    return FileEditor.EMPTY_ARRAY;
  }

  public VirtualFile @NotNull [] getOpenFiles() {
    return openFiles.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** Opens the descriptor's file; no text editor exists here, so none is returned. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    openFile(descriptor.getFile(), focusEditor);
    return null;
  }

  private final java.util.Map<VirtualFile, FileEditor> editors = new java.util.concurrent.ConcurrentHashMap<>();

  /** The editors open in the project: one plain editor for each file opened here (none is shown). */
  public com.intellij.openapi.fileEditor.FileEditor @NotNull [] getAllEditors() {
    List<FileEditor> result = new java.util.ArrayList<>();
    for (VirtualFile file : openFiles) result.add(editors.computeIfAbsent(file, OpenFileEditor::new));
    return result.toArray(FileEditor.EMPTY_ARRAY);
  }

  /** The editor of a file opened here: it knows its file and shows nothing. */
  private static final class OpenFileEditor extends com.intellij.openapi.util.UserDataHolderBase implements FileEditor {
    private final VirtualFile myFile;

    private OpenFileEditor(@NotNull VirtualFile file) {
      myFile = file;
    }

    @Override
    public @NotNull String getName() {
      return myFile.getName();
    }

    @Override
    public @NotNull VirtualFile getFile() {
      return myFile;
    }

    @Override
    public @NotNull javax.swing.JComponent getComponent() {
      return new javax.swing.JPanel();
    }
  }

  /** Opens the descriptor's file; no editor is shown here, so the list of editors is empty. */
  public @NotNull java.util.List<com.intellij.openapi.fileEditor.FileEditor> openEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    openFile(descriptor.getFile(), focusEditor);
    return java.util.Collections.emptyList();
  }

  private Project project;

  public @NotNull Project getProject() {
    return project;
  }

  /** Closes the editors of the file; the host's editors are not opened here, so there are none. */
  public void closeFile(@NotNull VirtualFile file) {
  }

  /** Redraws the file's editor tab; there are no tabs here. */
  public void updateFilePresentation(@NotNull VirtualFile file) {
  }

  /** The editor that has the focus; no editor is shown here, so there is none. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.fileEditor.FileEditor getSelectedEditor() {
    return null;
  }
  /** The text editor in front; none here, no editor is shown. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return null;
  }
}
