/*
 * Offers CubeMXFileEditor for files whose extension equals the ioc type's default extension. It
 * creates a new editor for each project and file pair. The default text editor is hidden, so only
 * the panel is shown.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class CubeMXFileEditorProvider implements FileEditorProvider, DumbAware {
  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    // The match is case-sensitive, so "IOC" is rejected, and a file without an extension gives
    // null, which equals rejects.
    return CubeMXFileType.INSTANCE.getDefaultExtension().equals(file.getExtension());
  }

  @Override
  public @NotNull FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    return new CubeMXFileEditor(project, file);
  }

  @Override
  public @NotNull String getEditorTypeId() {
    // Identifies this editor kind to the platform.
    return "IocFileEditor";
  }

  @Override
  public @NotNull FileEditorPolicy getPolicy() {
    return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
  }
}
