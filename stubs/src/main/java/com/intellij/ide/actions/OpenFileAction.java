// Stand-in for the host platform's OpenFileAction: opens a file in an editor; there are no editors here.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileAction {
  public static void openFile(@NotNull VirtualFile file, @NotNull Project project) {
  }
}
