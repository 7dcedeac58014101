// Stand-in for the host platform's FileChooser: there is no chooser dialog here, so nothing is chosen
// and the callback is not called.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public final class FileChooser {
  private FileChooser() {
  }

  public static void chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project, @Nullable VirtualFile toSelect,
                                @NotNull Consumer<? super VirtualFile> callback) {
  }

  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project,
                                                 @Nullable VirtualFile toSelect) {
    return null;
  }

  public static void chooseFiles(@NotNull FileChooserDescriptor descriptor, @Nullable Project project, @Nullable VirtualFile toSelect,
                                 @NotNull Consumer<? super java.util.List<VirtualFile>> callback) {
  }
}
