// Stand-in for the C/C++ language engine's OCLongActionUtil: runs a long computation from the event thread, in place here.
package com.jetbrains.cidr.lang.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;

public final class OCLongActionUtil {
  public static <T> T execWithTimeoutProgressInDispatch(@NotNull String title, @NotNull Project project, @NotNull Computable<? extends T> computable) {
    return computable.compute();
  }
}
