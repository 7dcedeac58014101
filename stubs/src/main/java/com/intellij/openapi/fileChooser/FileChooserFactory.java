// Stand-in for the host platform's FileChooserFactory: makes file chooser dialogs; there is no user to choose here.
// Looked up as an application service, as in the host, so an application may register its own factory.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static @NotNull FileChooserFactory getInstance() {
    Application application = ApplicationManager.getApplication();
    FileChooserFactory service = application == null ? null : application.getService(FileChooserFactory.class);
    return service != null ? service : INSTANCE;
  }

  public @NotNull FileChooserDialog createFileChooser(@NotNull FileChooserDescriptor descriptor, @Nullable Project project, @Nullable Component parent) {
    return new FileChooserDialog();
  }

  public @NotNull FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor, @Nullable Project project) {
    return new FileSaverDialog();
  }
}
