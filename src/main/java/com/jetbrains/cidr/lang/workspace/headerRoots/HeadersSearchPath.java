package com.jetbrains.cidr.lang.workspace.headerRoots;

import org.jetbrains.annotations.NotNull;

/**
 * A header search path as the compiler gives it, with its kind.
 */
public final class HeadersSearchPath {
  public enum Kind { USER, SYSTEM, BUILTIN, FRAMEWORKS, SYSTEM_FRAMEWORKS;
    /** USER for user headers, else SYSTEM. */
    public static @NotNull Kind fromBoolean(boolean user) {
      return user ? USER : SYSTEM;
    }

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
  public HeadersSearchPath(@NotNull java.io.File path, boolean recursive, @NotNull Kind kind) {
    this(path.getPath(), recursive, kind);
  }

  /** A non-recursive search path of frameworks. */
  public static @NotNull HeadersSearchPath frameworks(@NotNull java.io.File path) {
    return new HeadersSearchPath(path.getPath(), false, Kind.FRAMEWORKS);
  }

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

  private static final int RECURSIVE_FLAG = 0x10;

  /** A path whose flags (as stored) hold the ordinal of its kind and whether it is recursive. */
  public HeadersSearchPath(@NotNull String path, int flags) {
    this(path, (flags & RECURSIVE_FLAG) != 0, Kind.values()[flags & ~RECURSIVE_FLAG]);
  }

  /** The stored form of the kind and the recursive mark. */
  public int getFlags() {
    return kind.ordinal() | (recursive ? RECURSIVE_FLAG : 0);
  }

  public @NotNull String getUrl() {
    return com.intellij.openapi.vfs.VfsUtilCore.pathToUrl(path);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof HeadersSearchPath other && path.equals(other.path) && kind == other.kind && recursive == other.recursive;
  }

  @Override
  public int hashCode() {
    return path.hashCode() * 31 + kind.hashCode();
  }

  @Override
  public String toString() {
    return kind + ":" + path;
  }

  /**
   * Whether the file lies under this path (or, unless strict, is the path itself).
   */
  public boolean isAncestorOf(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile file, boolean strict) {
    return file != null && com.intellij.openapi.util.io.FileUtil.isAncestor(getPath(), file.getPath(), strict);
  }
}
