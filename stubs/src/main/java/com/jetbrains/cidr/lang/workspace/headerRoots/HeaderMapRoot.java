// Stand-in for the C/C++ language engine's HeaderMapRoot: a header search root given by a header map file (.hmap).
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class HeaderMapRoot extends HeadersSearchRoot {
  protected HeaderMapRoot(@NotNull Project project) {
    super(project);
  }

  /** The URL of the header map file. */
  public abstract @NotNull String getUrl();
}
