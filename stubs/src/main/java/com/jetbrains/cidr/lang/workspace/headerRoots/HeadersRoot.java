// Stand-in for the C/C++ language engine's HeadersRoot: a header search root of one kind (user, system, built-in).
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class HeadersRoot extends HeadersSearchRoot {
  private final HeadersSearchPath.Kind kind;

  protected HeadersRoot(@NotNull Project project, @NotNull HeadersSearchPath.Kind kind) {
    super(project);
    this.kind = kind;
  }

  public @NotNull HeadersSearchPath.Kind getKind() {
    return kind;
  }

  @Override
  public boolean isUserHeaders() {
    return kind == HeadersSearchPath.Kind.USER;
  }
}
