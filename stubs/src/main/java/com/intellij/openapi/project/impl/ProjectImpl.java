// Stand-in for the host platform's project: a directory with the project services and listeners
// that the plugin descriptor registers.
package com.intellij.openapi.project.impl;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public class ProjectImpl extends ComponentManagerImpl implements com.intellij.openapi.project.ex.ProjectEx {
  private final Path basePath;
  private volatile @Nullable String name;
  private final boolean isDefault;
  private volatile boolean open;

  public ProjectImpl(@Nullable Path basePath, @NotNull PluginDescriptorLoader.Descriptor descriptor) {
    super(descriptor.projectListeners());
    this.basePath = basePath == null ? null : basePath.toAbsolutePath().normalize();
    this.isDefault = basePath == null;
    for (PluginDescriptorLoader.ServiceEntry service : descriptor.projectServices()) {
      registerService(service.serviceInterface(), service.serviceImplementation());
    }
  }

  @Override
  protected Service.Level getLevel() {
    return Service.Level.PROJECT;
  }

  public void setOpen(boolean open) {
    this.open = open;
  }

  @Override
  public @NotNull String getName() {
    if (name != null) return name;
    if (basePath == null || basePath.getFileName() == null) return "Default (Template) Project";
    // an Xcode project opened as the project's directory is named without its extension, as the host names it
    String fileName = basePath.getFileName().toString();
    return fileName.endsWith(".xcodeproj") ? fileName.substring(0, fileName.length() - ".xcodeproj".length()) : fileName;
  }

  @Override
  public @Nullable String getBasePath() {
    return basePath == null ? null : basePath.toString().replace('\\', '/');
  }

  @Override
  public @Nullable VirtualFile getBaseDir() {
    return basePath == null ? null : LocalFileSystem.getInstance().findFileByNioFile(basePath);
  }

  @Override
  public @Nullable String getProjectFilePath() {
    return basePath == null ? null : getBasePath() + "/.idea/misc.xml";
  }

  @Override
  public @Nullable VirtualFile getProjectFile() {
    return basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(getProjectFilePath());
  }

  @Override
  public @NotNull String getLocationHash() {
    return getName() + Integer.toHexString(String.valueOf(basePath).hashCode());
  }

  @Override
  public @Nullable String getPresentableUrl() {
    return getBasePath();
  }

  @Override
  public boolean isOpen() {
    return open && !isDisposed();
  }

  @Override
  public boolean isInitialized() {
    return isOpen();
  }

  @Override
  public boolean isDefault() {
    return isDefault;
  }

  @Override
  public String toString() {
    return "Project(name=" + getName() + ", path=" + getBasePath() + ")";
  }

  /** The path the project was opened from, as the host keeps it under this key. */
  public static final com.intellij.openapi.util.Key<Path> PROJECT_PATH = com.intellij.openapi.util.Key.create("PROJECT_PATH");

  /** Renames the project, as opening a project file names it after that file. */
  @Override
  public void setProjectName(@NotNull String name) {
    this.name = name;
  }
}
