// Stand-in for the host platform's FileEditorManagerListener: told when editors open, close or change selection.
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface FileEditorManagerListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = Topic.create("file editor events", FileEditorManagerListener.class);

  default void selectionChanged(@NotNull FileEditorManagerEvent event) {
  }

  default void fileOpened(@NotNull FileEditorManager source, @NotNull com.intellij.openapi.vfs.VirtualFile file) {
  }

  default void fileClosed(@NotNull FileEditorManager source, @NotNull com.intellij.openapi.vfs.VirtualFile file) {
  }
}
