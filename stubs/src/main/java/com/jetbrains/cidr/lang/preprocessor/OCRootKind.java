// Stand-in for the C/C++ language engine's OCRootKind: whether a file is compiled on its own (a source), included (a header) or neither, by extension.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public enum OCRootKind {
  Root, Include, NotRoot, Unknown;

  private static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cc", "cpp", "cxx", "c++", "m", "mm", "cu", "ixx", "cppm");

  private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "ipp", "tcc", "cuh");

  public static @NotNull OCRootKind getRootKind(@Nullable VirtualFile file, @NotNull Project project) {
    if (file == null) return Unknown;
    String extension = file.getExtension();
    if (extension == null) return NotRoot;
    String lower = extension.toLowerCase();
    return SOURCE_EXTENSIONS.contains(lower) ? Root : HEADER_EXTENSIONS.contains(lower) ? Include : NotRoot;
  }
}
