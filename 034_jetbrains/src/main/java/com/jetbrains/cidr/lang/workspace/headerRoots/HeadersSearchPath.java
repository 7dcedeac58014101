package com.jetbrains.cidr.lang.workspace.headerRoots;

import org.jetbrains.annotations.NotNull;

/**
 * A header search path as the compiler gives it, with its kind.
 */
public final class HeadersSearchPath {
  public enum Kind { USER, SYSTEM, BUILTIN, FRAMEWORKS, SYSTEM_FRAMEWORKS;
    public boolean isUser() {
      return this == USER;
    }
  }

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

  private boolean recursive;

  /**
   * A path whose subdirectories, all the way down, are searched as well when [recursive] is set.
   */
  public HeadersSearchPath(@NotNull String path, boolean recursive, @NotNull Kind kind) {
    this(path, kind);
    this.recursive = recursive;
  }

  public boolean isRecursive() {
    return recursive;
  }

  /**
   * One directory under a recursive path, searched alone, with the same kind.
   */
  public @NotNull HeadersSearchPath createNonRecursiveChildPath(@NotNull String directory) {
    return new HeadersSearchPath(directory, false, kind);
  }

  public boolean isFrameworksSearchPath() {
    return kind == Kind.FRAMEWORKS || kind == Kind.SYSTEM_FRAMEWORKS;
  }

  public boolean isBuiltInHeaders() {
    return kind == Kind.BUILTIN;
  }

  public boolean isUserHeaders() {
    return kind == Kind.USER;
  }
}
