// Stand-in for the web deployment plug-in's AutoUploadAsyncFileListener: uploads files saved under a project to its servers (no upload queue here).
package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class AutoUploadAsyncFileListener implements VirtualFileListener, Disposable {
  private final Project myProject;
  private final PublishConfig myConfig;
  private final List<WebServerConfig> myServers;

  public AutoUploadAsyncFileListener(@NotNull Project project, @NotNull PublishConfig config, @NotNull List<WebServerConfig> servers,
                                     @Nullable Object parent) {
    myProject = project;
    myConfig = config;
    myServers = List.copyOf(servers);
  }

  /** Nothing waits to be uploaded: this listener queues nothing. */
  public boolean isUploadQueueEmpty(@NotNull String serverId) {
    return true;
  }

  @Override
  public void dispose() {
  }
}
