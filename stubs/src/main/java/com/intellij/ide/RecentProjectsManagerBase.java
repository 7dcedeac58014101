// Stand-in for the host platform's RecentProjectsManagerBase: the list of recently opened project paths.
package com.intellij.ide;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class RecentProjectsManagerBase {
  private static final RecentProjectsManagerBase INSTANCE = new RecentProjectsManagerBase();
  private final List<String> myRecentPaths = new ArrayList<>();

  public static @NotNull RecentProjectsManagerBase getInstanceEx() {
    return INSTANCE;
  }

  public synchronized @NotNull List<String> getRecentPaths() {
    return new ArrayList<>(myRecentPaths);
  }
}
