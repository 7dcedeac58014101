// Stand-in for the web deployment plug-in's ServerBrowserDialog: picks a path on a deployment server. Nothing is shown
// here, so the dialog is never confirmed; it keeps the path it was opened at.
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class ServerBrowserDialog extends DialogWrapper {
  private final WebServerConfig.RemotePath myPath;

  public ServerBrowserDialog(@NotNull Project project, @NotNull Deployable deployable, @NotNull String title, boolean foldersOnly,
                             @NotNull FileTransferConfig.Origin origin, @Nullable WebServerConfig.RemotePath initialPath) {
    super(project);
    setTitle(title);
    myPath = initialPath;
  }

  public ServerBrowserDialog(@NotNull Component parent, @NotNull Deployable deployable, @NotNull String title, boolean foldersOnly,
                             @NotNull FileTransferConfig.Origin origin, @Nullable WebServerConfig.RemotePath initialPath) {
    super((Project)null);
    setTitle(title);
    myPath = initialPath;
  }

  public @Nullable WebServerConfig.RemotePath getPath() {
    return myPath;
  }

  @Override
  protected @Nullable javax.swing.JComponent createCenterPanel() {
    return null;
  }
}
