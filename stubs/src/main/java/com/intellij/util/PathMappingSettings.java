// Stand-in for the host platform's PathMappingSettings: a list of local-to-remote root mappings.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PathMappingSettings implements PathMapper {
  private final List<PathMapping> myPathMappings;

  public PathMappingSettings(@NotNull List<? extends PathMapping> mappings) {
    myPathMappings = new ArrayList<>(mappings);
  }

  public @NotNull List<PathMapping> getPathMappings() {
    return myPathMappings;
  }

  public void setPathMappings(@NotNull List<? extends PathMapping> mappings) {
    List<PathMapping> copy = new ArrayList<>(mappings);
    myPathMappings.clear();
    myPathMappings.addAll(copy);
  }

  public void add(@NotNull PathMapping mapping) {
    myPathMappings.add(mapping);
  }

  @Override
  public boolean isEmpty() {
    return myPathMappings.isEmpty();
  }

  @Override
  public boolean canReplaceLocal(@NotNull String localPath) {
    return myPathMappings.stream().anyMatch(m -> isUnder(localPath, m.getLocalRoot()));
  }

  @Override
  public @NotNull String convertToLocal(@NotNull String remotePath) {
    // The first mapping in list order whose root matches wins, and paths are compared as given,
    // with no separator or case normalization; the platform's class instead picks the mapping with
    // the longest matching root.
    for (PathMapping m : myPathMappings) {
      if (isUnder(remotePath, m.getRemoteRoot())) return m.getLocalRoot() + remotePath.substring(m.getRemoteRoot().length());
    }
    return remotePath;
  }

  @Override
  public boolean canReplaceRemote(@NotNull String remotePath) {
    return myPathMappings.stream().anyMatch(m -> isUnder(remotePath, m.getRemoteRoot()));
  }

  @Override
  public @NotNull String convertToRemote(@NotNull String localPath) {
    for (PathMapping m : myPathMappings) {
      if (isUnder(localPath, m.getLocalRoot())) return m.getRemoteRoot() + localPath.substring(m.getLocalRoot().length());
    }
    return localPath;
  }

  private static boolean isUnder(@NotNull String path, @NotNull String root) {
    return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
  }

  /** One local root and the remote root it stands for. */
  public static class PathMapping {
    private String myLocalRoot;
    private String myRemoteRoot;

    public PathMapping(@NotNull String localRoot, @NotNull String remoteRoot) {
      myLocalRoot = localRoot;
      myRemoteRoot = remoteRoot;
    }

    public @NotNull String getLocalRoot() {
      return myLocalRoot;
    }

    public void setLocalRoot(@NotNull String localRoot) {
      myLocalRoot = localRoot;
    }

    public @NotNull String getRemoteRoot() {
      return myRemoteRoot;
    }

    public void setRemoteRoot(@NotNull String remoteRoot) {
      myRemoteRoot = remoteRoot;
    }

    /** The remote form of a local path under this mapping's local root; other paths stay as they are. */
    public @NotNull String mapToRemote(@NotNull String localPath) {
      return isUnder(localPath, myLocalRoot) ? myRemoteRoot + localPath.substring(myLocalRoot.length()) : localPath;
    }

    public boolean canReplaceLocal(@NotNull String localPath) {
      return isUnder(localPath, myLocalRoot);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PathMapping m && Objects.equals(myLocalRoot, m.myLocalRoot) && Objects.equals(myRemoteRoot, m.myRemoteRoot);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myLocalRoot, myRemoteRoot);
    }

    @Override
    public String toString() {
      return myLocalRoot + " -> " + myRemoteRoot;
    }
  }
}
