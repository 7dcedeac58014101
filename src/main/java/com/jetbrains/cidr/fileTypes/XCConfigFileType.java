/*
 * Defines a single shared text file type for Xcode configuration files with the "xcconfig"
 * extension and the platform's config icon. It is editable, not binary, and always reports UTF-8.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class XCConfigFileType implements FileType {
  public static final XCConfigFileType INSTANCE = new XCConfigFileType();

  /**
   * Private, so INSTANCE is the only object.
   */
  private XCConfigFileType() {
  }

  @Override
  @NotNull
  public String getName() {
    return "xconfig";
  }

  @Override
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("xcode.configuration.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "xcconfig";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Config;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    // Not read-only, so these files can be edited in the IDE.
    return false;
  }

  @Override
  public String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    // Returns UTF-8 for every file without inspecting its content.
    return "UTF-8";
  }
}
