package com.jetbrains.cidr.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells about file names that the built-in extension table of {@link OCFileTypeHelpers} does not know.
 */
public interface OCFileTypeHelper {
  ExtensionPointName<OCFileTypeHelper> EP_NAME = ExtensionPointName.create("cidr.lang.fileTypeHelper");

  boolean isHeaderFile(@NotNull String filename);

  boolean isSourceFile(@NotNull String filename);

  /** The file type this helper gives the file; null leaves the file to the others. */
  @Nullable
  default FileType getFileType(@NotNull VirtualFile file) {
    return null;
  }

  /** The file type of the files this helper detects; null when it detects none. */
  @Nullable
  default FileType getDetectedFileType() {
    return null;
  }
}
