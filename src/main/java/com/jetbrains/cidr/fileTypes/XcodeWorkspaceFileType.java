/*
 * Describes the xcworkspace type as a singleton directory file type with a localized label and the
 * workspace icon, marked binary and read-only.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.openapi.fileTypes.DirectoryFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import icons.AppcodeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class XcodeWorkspaceFileType implements DirectoryFileType {
  /**
   * The constructor is private, so this is the only instance.
   */
  public static final XcodeWorkspaceFileType INSTANCE = new XcodeWorkspaceFileType();

  @Override
  @NotNull
  public String getName() {
    return "XcodeWorkspace";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcode.workspace");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    // This is written as a literal here, while the project type keeps its extension in a public
    // constant.
    return "xcworkspace";
  }

  @Override
  public Icon getIcon() {
    return AppcodeIcons.AppCodeWorkspace;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public String getCharset(@NotNull final VirtualFile file, final byte @NotNull [] content) {
    // Null reports no charset, matching isBinary returning true.
    return null;
  }

  private XcodeWorkspaceFileType() {
  }

}
