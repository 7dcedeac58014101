// Stand-in for the C/C++ language engine's OCRootKind: whether a file is compiled on its own (a source) or included (a header), by extension.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public enum OCRootKind {
  Root, NotRoot, Unknown;

  private static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cc", "cpp", "cxx", "c++", "m", "mm", "cu", "ixx", "cppm");

  public static @NotNull OCRootKind getRootKind(@Nullable VirtualFile file, @NotNull Project project) {
    if (file == null) return Unknown;
    String extension = file.getExtension();
    return extension != null && SOURCE_EXTENSIONS.contains(extension.toLowerCase()) ? Root : NotRoot;
  }
}
