/*
 * Defines a single shared text file type for Metal sources with the "metal" extension, a localized
 * description and its own icon. It always reports UTF-8, whatever the file's bytes.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;

import icons.AppcodeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MetalFileType implements FileType {

  /**
   * The only instance, since the constructor is private and the class final.
   */
  public static final MetalFileType INSTANCE = new MetalFileType();

  private MetalFileType() {
  }

  @Override
  @NotNull
  public String getName() {
    return "Metal";
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getDescription() {
    return AppCodeBundle.message("metal.language.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "metal";
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return AppcodeIcons.Metal;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  @Nullable
  public String getCharset(@NotNull VirtualFile file, final byte @NotNull [] content) {
    // Fixed encoding; neither the file nor its content bytes are examined.
    return "UTF-8";
  }
}
