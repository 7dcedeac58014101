/*
 * Describes the xcodeproj type as a fixed singleton: a directory file type with a registered name,
 * a localized label, the project icon, binary and read-only.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.openapi.fileTypes.DirectoryFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import icons.AppcodeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class XcodeProjFileType implements DirectoryFileType {
  /**
   * The constructor is private, so this shared instance is the only one.
   */
  @NotNull public static final XcodeProjFileType INSTANCE = new XcodeProjFileType();

  @Override
  @NotNull
  public String getName() {
    // This name identifies the type and is kept apart from the xcodeproj extension.
    return "XCodeProject";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcode.project");
  }

  /**
   * Used by getDefaultExtension and open to other code that needs to match this extension.
   */
  @NonNls @NotNull public static final String EXTENSION = "xcodeproj";

  @Override
  @NotNull
  public String getDefaultExtension() {
    return EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return AppcodeIcons.AppCodeProject;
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
    return null;
  }

  private XcodeProjFileType() {
  }

}
