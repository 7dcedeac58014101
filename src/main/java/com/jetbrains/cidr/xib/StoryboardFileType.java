/*
 * Declares the storyboard file type, which is parsed with XibLanguage and shown with the XIB icon.
 * Files passed to the associated application are opened in Xcode.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.fileTypes.OCBaseLanguageFileType;
import com.jetbrains.cidr.xcode.Xcode;

import org.jetbrains.annotations.NotNull;

public class StoryboardFileType extends OCBaseLanguageFileType implements INativeFileType {
  public static final FileType INSTANCE = new StoryboardFileType();

  private StoryboardFileType() {
    super(XibLanguage.INSTANCE, "Storyboard", CocoaBundle.message("xcode.storyboard"), "storyboard", XibFileType.ICON, false);
  }

  @Override
  public boolean useNativeIcon() {
    return false;
  }

  @Override
  public boolean openFileInAssociatedApplication(Project project, final @NotNull VirtualFile file) {
    return Xcode.openFileInXcodeWithProjectOpened(project, file);
  }
}
