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

  /** A path whose flags (as stored) hold the ordinal of its kind. */
  public HeadersSearchPath(@NotNull String path, int flags) {
    this(path, Kind.values()[flags]);
  }

  /** The stored form of the kind. */
  public int getFlags() {
    return kind.ordinal();
  }

  public @NotNull String getUrl() {
    return com.intellij.openapi.vfs.VfsUtilCore.pathToUrl(path);
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof HeadersSearchPath other && path.equals(other.path) && kind == other.kind;
  }

  @Override
  public int hashCode() {
    return path.hashCode() * 31 + kind.hashCode();
  }

  @Override
  public String toString() {
    return kind + ":" + path;
  }
}
