/*
 * Shows the Xcode project settings panel as an IDE file editor and opens it on request. The
 * constructor builds an XCProjectSettingsPanel for the project and ties its lifetime to this
 * editor. Tab selection changes are passed on to the panel. The static showSettings finds the
 * project's settings file in XCProjectSettingsVirtualFileSystem, opens it through
 * FileEditorManager, and hands the requested project file and target to the panel of the editor
 * that opens. Most of the other FileEditor methods return null, false or nothing, because the
 * editor has no text, state or location to report.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class XCProjectSettingsEditor extends UserDataHolderBase implements FileEditor, PossiblyDumbAware {
  static final String FUS_GROUP_ID = "appcode." + "projectSettings";

  @NotNull
  private final VirtualFile myFile;
  @NotNull
  private final XCProjectSettingsPanel myPanel;

  XCProjectSettingsEditor(@NotNull final Project project, @NotNull final VirtualFile file) {
    myFile = file;
    myPanel = new XCProjectSettingsPanel(project);
    // Registering the panel as a child disposable means the panel is disposed together with this
    // editor, so dispose() itself can stay empty.
    Disposer.register(this, myPanel);
  }

  @Override
  public boolean isDumbAware() {
    // The editor can open while indexes are still being built.
    return true;
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  @NotNull
  @Override
  public String getName() {
    // The tab title is the name of the backing virtual file.
    return myFile.getName();
  }

  /**
   * Saved editor state is ignored.
   */
  @Override
  public void setState(@NotNull final FileEditorState state) {
  }

  @Override
  public boolean isModified() {
    // Settings are never reported as unsaved.
    return false;
  }

  @Override
  public boolean isValid() {
    // The editor stays valid only while its backing virtual file is valid.
    return myFile.isValid();
  }

  @Override
  public void selectNotify() {
    // Selection events are forwarded so the panel can respond when its tab gains or loses focus.
    myPanel.selected();
  }

  @Override
  public void deselectNotify() {
    myPanel.unselected();
  }

  @Override
  public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
  }

  @Override
  public void removePropertyChangeListener(@NotNull final PropertyChangeListener listener) {
  }

  @Nullable
  @Override
  public BackgroundEditorHighlighter getBackgroundHighlighter() {
    return null;
  }

  @Nullable
  @Override
  public FileEditorLocation getCurrentLocation() {
    return null;
  }

  @Nullable
  @Override
  public StructureViewBuilder getStructureViewBuilder() {
    return null;
  }

  @Override
  public void dispose() {
  }

  private void showSettings(@Nullable final PBXProjectFile pbxProject, @Nullable final PBXTarget pbxTarget) {
    myPanel.showSettings(pbxProject, pbxTarget);
  }

  public static void showSettings(@NotNull final Project project,
                                  @Nullable final PBXProjectFile pbxProject,
                                  @Nullable final PBXTarget pbxTarget) {
    final XCProjectSettingsVirtualFileSystem fs = XCProjectSettingsVirtualFileSystem.getInstance();
    // The file path is the project's location hash, so each project maps to its own settings file.
    final VirtualFile file = fs.findFileByPath(project.getLocationHash());
    // If the file system has no file for this project, nothing is opened.
    if (file != null) {
      // The second argument asks the editor manager to focus the opened editor.
      final FileEditor[] fileEditors = FileEditorManager.getInstance(project).openFile(file, true);
      if (fileEditors.length > 0) {
        // More than one editor is reported as an error, but the first editor is still used.
        OCLog.LOG.assertTrue(fileEditors.length == 1, fileEditors.length);

        final FileEditor fileEditor = fileEditors[0];
        // The cast depends on XCProjectSettingsEditorProvider creating this editor for files of
        // the settings file system.
        OCLog.LOG.assertTrue(fileEditor instanceof XCProjectSettingsEditor, fileEditor);
        ((XCProjectSettingsEditor)fileEditor).showSettings(pbxProject, pbxTarget);
      }
    }
  }
}
