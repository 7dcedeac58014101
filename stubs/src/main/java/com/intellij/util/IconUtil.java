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

  /** Flags of the file icon layers to leave out, kept on a file as user data. */
  public static final com.intellij.openapi.util.Key<Integer> ICON_FLAG_IGNORE_MASK = com.intellij.openapi.util.Key.create("ICON_FLAG_IGNORE_MASK");
}
