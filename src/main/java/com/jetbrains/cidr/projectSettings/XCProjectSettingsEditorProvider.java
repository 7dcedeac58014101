/*
 * Registers the project settings editor with the IDE. accept claims every file that belongs to
 * XCProjectSettingsVirtualFileSystem and no other file, and createEditor builds an
 * XCProjectSettingsEditor for it. Because of this, opening a settings file from
 * XCProjectSettingsEditor.showSettings yields an editor that can safely be cast to that class.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class XCProjectSettingsEditorProvider implements FileEditorProvider, PossiblyDumbAware {
  @Override
  public boolean accept(@NotNull final Project project, @NotNull final VirtualFile file) {
    return file.getFileSystem() instanceof XCProjectSettingsVirtualFileSystem;
  }

  @Override
  public boolean isDumbAware() {
    return true;
  }

  @NotNull
  @Override
  public FileEditor createEditor(@NotNull final Project project, @NotNull final VirtualFile file) {
    return new XCProjectSettingsEditor(project, file);
  }

  @Override
  public void disposeEditor(@NotNull final FileEditor editor) {
  }

  @NotNull
  @Override
  public String getEditorTypeId() {
    // The editor type id identifies this provider's editors to the platform.
    return "AppCode.ProjectSettings";
  }

  @NotNull
  @Override
  public FileEditorPolicy getPolicy() {
    // With policy NONE this editor does not replace or hide other editors that also accept the
    // file.
    return FileEditorPolicy.NONE;
  }
}
