// Stand-in for the C-family language engine's OCFileTypeHelper: extra header-file rules, registered
// under cidr.lang.fileTypeHelper.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public interface OCFileTypeHelper {
  ExtensionPointName<OCFileTypeHelper> EP_NAME = ExtensionPointName.create("cidr.lang.fileTypeHelper");

  boolean isHeaderFile(@NotNull String filename);

  boolean isSourceFile(@NotNull String filename);
}
