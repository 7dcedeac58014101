package com.jetbrains.cidr.lang.workspace.headerRoots;

import org.jetbrains.annotations.NotNull;

/**
 * A header search path as the compiler gives it, with its kind.
 */
public final class HeadersSearchPath {
  public enum Kind { USER, SYSTEM, BUILTIN, FRAMEWORKS, SYSTEM_FRAMEWORKS }

  private final String path;
  private final Kind kind;

  public HeadersSearchPath(@NotNull String path, @NotNull Kind kind) {
    this.path = path;
    this.kind = kind;
  }

  public @NotNull String getPath() {
    return path;
  }

  public @NotNull Kind getKind() {
    return kind;
  }

  public boolean isFrameworksSearchPath() {
    return kind == Kind.FRAMEWORKS || kind == Kind.SYSTEM_FRAMEWORKS;
  }

  public boolean isUserHeaders() {
    return kind == Kind.USER;
  }
}
