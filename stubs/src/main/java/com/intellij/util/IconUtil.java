// Stand-in for the host platform's IconUtil: the icon of a file, from its file type.
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class IconUtil {
  private IconUtil() {
  }

  public static @Nullable Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
    return file.getFileType().getIcon();
  }
}
