// Stand-in for the host platform's FileEditor: an editor opened on a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileEditor extends com.intellij.openapi.Disposable, com.intellij.openapi.util.UserDataHolder {
  @NotNull String getName();

  /** The file the editor shows; none unless the editor says. */
  default @Nullable VirtualFile getFile() {
    return null;
  }

  FileEditor[] EMPTY_ARRAY = new FileEditor[0];

  /** What the structure view shows for the editor; nothing unless the editor says. */
  default @Nullable com.intellij.ide.structureView.StructureViewBuilder getStructureViewBuilder() {
    return null;
  }

  @NotNull javax.swing.JComponent getComponent();

  default @Nullable javax.swing.JComponent getPreferredFocusedComponent() {
    return null;
  }

  default void setState(@NotNull FileEditorState state) {
  }

  default boolean isModified() {
    return false;
  }

  default boolean isValid() {
    return true;
  }

  default void selectNotify() {
  }

  default void deselectNotify() {
  }

  default void addPropertyChangeListener(@NotNull java.beans.PropertyChangeListener listener) {
  }

  default void removePropertyChangeListener(@NotNull java.beans.PropertyChangeListener listener) {
  }

  default @Nullable com.intellij.codeHighlighting.BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  default @Nullable FileEditorLocation getCurrentLocation() {
    return null;
  }

  @Override
  default void dispose() {
  }
}
