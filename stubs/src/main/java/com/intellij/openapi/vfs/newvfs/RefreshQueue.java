// Stand-in for the host platform's RefreshQueue: nothing is cached here, so a refresh only runs the finish callback.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefreshQueue {
  private static final RefreshQueue INSTANCE = new RefreshQueue();

  public static @NotNull RefreshQueue getInstance() {
    return INSTANCE;
  }

  public void refresh(boolean async, boolean recursive, @Nullable Runnable finishRunnable, VirtualFile @NotNull ... files) {
    if (finishRunnable != null) finishRunnable.run();
  }
}
