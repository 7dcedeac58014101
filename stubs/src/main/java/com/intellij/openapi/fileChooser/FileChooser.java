// Stand-in for the host platform's FileChooser: the user's choice is the path typed as the test input
// (Messages.setTestInputDialog), when it names a file the descriptor lets be chosen; else nothing is chosen.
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
    VirtualFile file = chooseFile(descriptor, project, toSelect);
    if (file != null) callback.accept(file);
  }

  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project,
                                                 @Nullable VirtualFile toSelect) {
    com.intellij.openapi.ui.TestInputDialog input = com.intellij.openapi.ui.Messages.getTestInputDialog();
    String path = input == null ? null : input.show(descriptor.getTitle());
    VirtualFile file = path == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    return file != null && descriptor.isFileSelectable(file) ? file : null;
  }

  public static void chooseFiles(@NotNull FileChooserDescriptor descriptor, @Nullable Project project, @Nullable VirtualFile toSelect,
                                 @NotNull Consumer<? super java.util.List<VirtualFile>> callback) {
    // At most one file reaches the callback here, even when the descriptor allows several, unlike
    // the platform's chooser, which can return many.
    chooseFile(descriptor, project, toSelect, file -> callback.accept(java.util.List.of(file)));
  }
}
