// Stand-in for the host platform's VirtualFileUrlManagerUtil: converts workspace-model file URLs to paths.
package com.intellij.workspaceModel.ide;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class VirtualFileUrlManagerUtil {
  private VirtualFileUrlManagerUtil() {
  }

  /** The local path of a file:// URL. */
  public static @NotNull Path toPath(@NotNull VirtualFileUrl url) {
    return Path.of(VfsUtilCore.urlToPath(url.getUrl()));
  }
}
