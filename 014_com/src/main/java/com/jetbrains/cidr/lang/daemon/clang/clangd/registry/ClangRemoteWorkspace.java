package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What the clangd server was told, as the IDE keeps track of it: whether the server is paused and
 * which files it holds as unsaved (by URL).
 */
public final class ClangRemoteWorkspace {
  private volatile boolean myPaused = false;
  private final Set<String> myUnsavedFiles = new HashSet<>();

  public boolean isPaused() {
    return myPaused;
  }

  public void setPaused(boolean paused) {
    myPaused = paused;
  }

  /**
   * Records whether the server holds the file at the URL as unsaved (changed) or saved.
   */
  public void setUnsaved(@NotNull String url, boolean unsaved) {
    synchronized (myUnsavedFiles) {
      if (unsaved) {
        myUnsavedFiles.add(url);
      }
      else {
        myUnsavedFiles.remove(url);
      }
    }
  }

  /**
   * A copy, so callers may iterate it while the server is told of more changes.
   */
  @NotNull
  public Set<String> getUnsavedFiles() {
    synchronized (myUnsavedFiles) {
      return new HashSet<>(myUnsavedFiles);
    }
  }
}
