/*
 * Declares the "ioc" file type as read-only text with the embedded IOC icon. Its name and default
 * extension are both "ioc", and the private constructor makes INSTANCE the only instance.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.cpp.embedded.EmbeddedBundle;

import icons.CLionEmbeddedIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubeMXFileType implements FileType {
  public static final CubeMXFileType INSTANCE = new CubeMXFileType();
  public static final String EXTENSION = "ioc";

  private CubeMXFileType() {
  }

  @Override
  public @NotNull String getName() {
    return EXTENSION;
  }

  @Override
  public @NotNull String getDescription() {
    return EmbeddedBundle.message("stm32cubemx.project");
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return EXTENSION;
  }

  @Override
  public @Nullable Icon getIcon() {
    return CLionEmbeddedIcons.IOCFileType;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public @Nullable String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    // Always reports US-ASCII, whatever the file's bytes hold.
    return CharsetToolkit.US_ASCII_CHARSET.name();
  }
}
