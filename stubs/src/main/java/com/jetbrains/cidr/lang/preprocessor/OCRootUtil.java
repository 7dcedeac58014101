// Stand-in for the C/C++ language engine's OCRootUtil: a header (OCRootKind.Include) is read in the context of a file
// that includes it, so its root is to be found through the files including it.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class OCRootUtil {
  private OCRootUtil() {
  }

  public static boolean isNeedToFindRoot(@NotNull VirtualFile file, @NotNull Project project) {
    return OCRootKind.getRootKind(file, project) == OCRootKind.Include;
  }
}
