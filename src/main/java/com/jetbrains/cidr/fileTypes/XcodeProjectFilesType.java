/*
 * Describes a singleton text file type for Xcode project and workspace files, read as read-only
 * UTF-8 text and shown with the XML icon.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class XcodeProjectFilesType implements FileType {
  public static final XcodeProjectFilesType INSTANCE = new XcodeProjectFilesType();

  @Override
  @NotNull
  public String getName() {
    return "XCodeProjectFiles";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcode.project.and.workspace");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // The empty string gives this type no extension of its own.
    return "";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Xml;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    // Read-only, so files of this type are viewed but not edited in the IDE.
    return true;
  }

  @Override
  public String getCharset(@NotNull final VirtualFile file, final byte @NotNull [] content) {
    // Every file of this type is decoded as UTF-8, whatever its bytes are.
    return "UTF-8";
  }

  private XcodeProjectFilesType() {
  }
}
