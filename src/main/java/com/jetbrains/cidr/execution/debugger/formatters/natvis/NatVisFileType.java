/*
 * Describes natvis files to the IDE as a text file type through one shared instance, with its
 * default extension taken from NatvisFileProvider and no icon of its own.
 */
package com.jetbrains.cidr.execution.debugger.formatters.natvis;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Natvis files: XML descriptions of how the debugger shows values of native types.
 */
public final class NatVisFileType implements FileType {
  public static final NatVisFileType INSTANCE = new NatVisFileType();

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private NatVisFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "Natvis";
  }

  @Override
  public @NotNull String getDescription() {
    return "Natvis debugger visualizers";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return NatvisFileProvider.NATVIS_EXTENSION;
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    // Natvis files are XML, so the IDE handles them as text.
    return false;
  }
}
