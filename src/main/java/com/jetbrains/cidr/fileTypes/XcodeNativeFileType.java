/*
 * Describes natively handled Xcode files for the IDE: a subclass passes a name, a label, a default
 * extension and an optional icon to the constructor, and each getter hands these fixed values
 * back. All content is treated as binary with no charset. Opening a file is handed off to Xcode
 * together with the current project.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.Xcode;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XcodeNativeFileType implements INativeFileType {
  private final String myName;

  private final @NlsContexts.Label String myDescription;

  private final String myDefaultExtension;
  @Nullable
  private final Icon myIcon;

  protected XcodeNativeFileType(@NonNls String name,
                                @NlsContexts.Label String description,
                                @NonNls String defaultExtension,
                                @Nullable Icon icon) {
    myName = name;
    myDescription = description;
    myDefaultExtension = defaultExtension;
    myIcon = icon;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return myDefaultExtension;
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  /**
   * With no icon supplied this returns true, so the platform draws the native icon instead;
   * supplying an icon turns that off.
   */
  @Override
  public boolean useNativeIcon() {
    return myIcon == null;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  @Nullable
  public String getCharset(@NotNull final VirtualFile file, final byte @NotNull [] content) {
    return null;
  }

  @Override
  public boolean openFileInAssociatedApplication(@NotNull Project project, @NotNull VirtualFile file) {
    // Passes the project and file to Xcode and returns its boolean result unchanged as the success
    // of the open.
    return Xcode.openFileInXcodeWithProjectOpened(project, file);
  }
}
