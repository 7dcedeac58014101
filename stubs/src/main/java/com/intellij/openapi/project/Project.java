// Stand-in for the host platform's Project.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares only part of the host's Project; for example, save() and getWorkspaceFile() are absent
 * here.
 */
public interface Project extends ComponentManager {
  @NotNull String getName();

  @Nullable String getBasePath();

  /** @deprecated as in the host: prefer {@link #getBasePath()} */
  @Deprecated
  VirtualFile getBaseDir();

  @Nullable String getProjectFilePath();

  @Nullable VirtualFile getProjectFile();

  @NotNull String getLocationHash();

  @Nullable String getPresentableUrl();

  boolean isOpen();

  boolean isInitialized();

  boolean isDefault();

  String DIRECTORY_STORE_FOLDER = ".idea";
}
