package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects header search paths in search order, leaving out those an earlier path already covers: the same directory
 * of the same kind again, or a directory under an earlier recursive path of that kind. A recursive path given for a
 * directory already listed makes that entry recursive, in its place.
 */
public class HeadersSearchPathTree {
  private final List<HeadersSearchPath> myPaths = new ArrayList<>();

  public void addSearchPathCompacting(@NotNull HeadersSearchPath path) {
    String dir = normalize(path.getPath());
    for (int i = 0; i < myPaths.size(); i++) {
      HeadersSearchPath each = myPaths.get(i);
      if (each.getKind() != path.getKind()) continue;
      String eachDir = normalize(each.getPath());
      if (eachDir.equals(dir)) {
        if (path.isRecursive() && !each.isRecursive()) myPaths.set(i, path);
        return;
      }
      if (each.isRecursive() && FileUtil.isAncestor(eachDir, dir, true)) return;
    }
    myPaths.add(path);
  }

  public void addSearchPathsCompacting(@NotNull List<HeadersSearchPath> paths) {
    for (HeadersSearchPath each : paths) {
      addSearchPathCompacting(each);
    }
  }

  @NotNull
  public List<HeadersSearchPath> getCompactedPaths() {
    return Collections.unmodifiableList(new ArrayList<>(myPaths));
  }

  @NotNull
  private static String normalize(@NotNull String path) {
    String result = FileUtil.toSystemIndependentName(path);
    return result.length() > 1 && result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
  }
}
