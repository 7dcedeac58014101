// Stand-in for the host platform's CopyPasteManager: keeps the last contents put on the clipboard
// (the system clipboard is not touched, so it works without a display).
package com.intellij.openapi.ide;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();
  private volatile @Nullable Transferable contents;

  public static @NotNull CopyPasteManager getInstance() {
    return INSTANCE;
  }

  public void setContents(@NotNull Transferable content) {
    contents = content;
  }

  public @Nullable Transferable getContents() {
    return contents;
  }
}
