// Stand-in for the host platform's FileChooserDescriptor: what a file chooser lets a person pick.
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileChooserDescriptor {
  private final boolean chooseFiles;
  private final boolean chooseFolders;
  private final boolean chooseMultiple;
  private @Nullable String title;
  private @Nullable String description;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    this.chooseFiles = chooseFiles;
    this.chooseFolders = chooseFolders;
    this.chooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() {
    return chooseFiles;
  }

  public boolean isChooseFolders() {
    return chooseFolders;
  }

  public boolean isChooseMultiple() {
    return chooseMultiple;
  }

  public @Nullable String getTitle() {
    return title;
  }

  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  public @Nullable String getDescription() {
    return description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  public @NotNull FileChooserDescriptor withTitle(@Nullable String title) {
    this.title = title;
    return this;
  }

  public @NotNull FileChooserDescriptor withDescription(@Nullable String description) {
    this.description = description;
    return this;
  }

  /** A folder where folders are chosen, a file where files are, that the filter takes. */
  public boolean isFileSelectable(@Nullable com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && (file.isDirectory() ? chooseFolders : chooseFiles) && (fileFilter == null || fileFilter.value(file));
  }

  private @Nullable com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> fileFilter;

  /** Keeps the filter that picks which files the chooser offers. */
  public @NotNull FileChooserDescriptor withFileFilter(@Nullable com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> filter) {
    fileFilter = filter;
    return this;
  }

  /** Rejects a selection by throwing; any selection passes here. */
  public void validateSelectedFiles(com.intellij.openapi.vfs.VirtualFile @NotNull [] files) throws Exception {
  }

  /** Whether the chooser lists the file: hidden files only when they are to be shown. */
  public boolean isFileVisible(com.intellij.openapi.vfs.VirtualFile file, boolean showHiddenFiles) {
    return showHiddenFiles || !file.getName().startsWith(".");
  }
}
