// Stand-in for the host Docker plugin's container settings dialog: edits the settings of a container of a Docker server.
// The stand-in's dialog shows nothing, so it is never confirmed and the settings stay as they are.
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.remoteServer.configuration.RemoteServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public final class DockerInterpreterContainerSettingsEditorDialog extends DialogWrapper {
  public DockerInterpreterContainerSettingsEditorDialog(@Nullable RemoteServer<DockerCloudConfiguration> server,
                                                        @NotNull DockerContainerSettings settings) {
    super(false);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return null;
  }
}
