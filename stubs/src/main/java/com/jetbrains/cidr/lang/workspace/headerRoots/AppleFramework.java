// Stand-in for the C/C++ language engine's AppleFramework: a header search root that is an Apple framework bundle.
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class AppleFramework extends HeadersSearchRoot {
  protected AppleFramework(@NotNull Project project) {
    super(project);
  }
}
