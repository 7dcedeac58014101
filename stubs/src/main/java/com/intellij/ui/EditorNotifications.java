// Stand-in for the host platform's EditorNotifications: the banners over open editors (no editors are open here).
package com.intellij.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class EditorNotifications {
  private EditorNotifications() {
  }

  public static @NotNull EditorNotifications getInstance(@NotNull Project project) {
    return new EditorNotifications();
  }

  public void updateAllNotifications() {
  }

  /** Makes the banner of one kind for a file's editor, or null for none. */
  public abstract static class Provider<T extends javax.swing.JComponent> {
    public abstract @NotNull com.intellij.openapi.util.Key<T> getKey();

    public abstract @org.jetbrains.annotations.Nullable T createNotificationPanel(@NotNull com.intellij.openapi.vfs.VirtualFile file,
                                                                                 @NotNull com.intellij.openapi.fileEditor.FileEditor fileEditor,
                                                                                 @NotNull Project project);
  }

  /** Makes the banners of the file's editors again; there are no editors here. */
  public void updateNotifications(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
  }

  /** Makes the banners of all open editors of all projects again; there are no editors here. */
  public static void updateAll() {
  }
}
