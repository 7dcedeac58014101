/*
 * Declares the ioc file type as one shared instance whose name and default extension are both
 * "ioc". The type is read-only, non-binary, and always decoded as US-ASCII. The editor provider
 * matches files against its default extension.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;

import icons.CLionEmbeddedIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubeMXFileType implements FileType {
  public static final CubeMXFileType INSTANCE = new CubeMXFileType();
  /**
   * Used as both the type name and the default extension, so changing it changes both and which
   * files the provider accepts.
   */
  public static final String EXTENSION = "ioc";

  @Override
  public @NotNull String getName() {
    return EXTENSION;
  }

  @Override
  public @NotNull String getDescription() {
    return "STM32CubeMX Project";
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

  /**
   * Marked read-only, so the IDE does not treat the file's text as editable.
   */
  @Override
  public boolean isReadOnly() {
    return true;
  }

  /**
   * Ignores the file and its bytes, so every ioc file is read as US-ASCII.
   */
  @Override
  public @Nullable String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    return CharsetToolkit.US_ASCII_CHARSET.name();
  }
}
