// Stand-in for the host platform's ExternalSystemUiAware: how an external system's projects and tasks are shown.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ExternalSystemUiAware {
  @NotNull String getProjectRepresentationName(@NotNull String targetProjectPath, @Nullable String rootProjectPath);

  @Nullable FileChooserDescriptor getExternalProjectConfigDescriptor();

  @Nullable Icon getProjectIcon();

  @Nullable Icon getTaskIcon();
}
