// Stand-in for the host platform's ScratchUtil: tells scratch files apart; there are no scratch files here.
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public final class ScratchUtil {
  private ScratchUtil() {
  }

  public static boolean isScratch(@Nullable VirtualFile file) {
    return false;
  }
}
