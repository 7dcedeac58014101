package com.jetbrains.cidr.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

/**
 * Tells about file names that the built-in extension table of {@link OCFileTypeHelpers} does not know.
 */
public interface OCFileTypeHelper {
  ExtensionPointName<OCFileTypeHelper> EP_NAME = ExtensionPointName.create("cidr.lang.fileTypeHelper");

  boolean isHeaderFile(@NotNull String filename);

  boolean isSourceFile(@NotNull String filename);
}
