// Stand-in for the web deployment plug-in's FileTransferToolWindow: the transfer log (written to the IDE log here).
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import org.jetbrains.annotations.NotNull;

import java.time.LocalTime;

public final class FileTransferToolWindow {
  private static final Logger LOG = Logger.getInstance(FileTransferToolWindow.class);

  private FileTransferToolWindow() {
  }

  public static void printWithTimestamp(@NotNull Project project, @NotNull Deployable server, @NotNull String text,
                                        @NotNull ConsoleViewContentType type, @NotNull PublishConfig.TraceLevel level) {
    // Ignores type and level, logging each line at info, unlike the plug-in's console, which
    // styles text by type.
    LOG.info("[" + LocalTime.now() + "] " + server.getName() + ": " + text);
  }
}
