// Stand-in for the C/C++ language engine's OCRootUtil: headers are resolved in their own context here (as in the
// OCInclusionContextUtil stand-in), so no file needs a root found through the files including it.
package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class OCRootUtil {
  private OCRootUtil() {
  }

  public static boolean isNeedToFindRoot(@NotNull VirtualFile file, @NotNull Project project) {
    return false;
  }
}
