/*
 * Declares the XIB file type for the xib extension, tied to XibLanguage, and owns the ICON that
 * the NIB and storyboard types share. DomSupportEnabled marks it as a type on which DOM models may
 * be built. Files passed to the associated application open in Xcode.
 */
package com.jetbrains.cidr.xib;

import com.intellij.icons.AllIcons;
import com.intellij.ide.highlighter.DomSupportEnabled;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CocoaBundle;
import com.jetbrains.cidr.fileTypes.OCBaseLanguageFileType;
import com.jetbrains.cidr.xcode.Xcode;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class XibFileType extends OCBaseLanguageFileType implements INativeFileType, DomSupportEnabled {
  /**
   * ICON must be declared before INSTANCE so that it is already set when the constructor reads it
   * during static initialization; in the reverse order, the type would get a null icon.
   */
  public static final Icon ICON = AllIcons.FileTypes.UiForm;
  public static final FileType INSTANCE = new XibFileType();

  private XibFileType() {
    super(XibLanguage.INSTANCE, "XIB", CocoaBundle.message("xcode.xib"), "xib", ICON, false);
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
