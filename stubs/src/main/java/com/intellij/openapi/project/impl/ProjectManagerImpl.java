// Stand-in for the host platform's project manager: opens a directory as a project.
package com.intellij.openapi.project.impl;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManagerImpl extends com.intellij.openapi.project.ex.ProjectManagerEx {
  private final List<Project> openProjects = new CopyOnWriteArrayList<>();
  private volatile Project defaultProject;

  @Override
  public @NotNull Project @NotNull [] getOpenProjects() {
    return openProjects.toArray(new Project[0]);
  }

  @Override
  public @NotNull Project getDefaultProject() {
    if (defaultProject == null) {
      synchronized (this) {
        if (defaultProject == null) defaultProject = new ProjectImpl(null, PluginDescriptorLoader.loaded());
      }
    }
    return defaultProject;
  }

  /** Opens the directory as a project, or gives back the project already open there. */
  public @NotNull Project openProject(@NotNull Path directory) {
    Path path = directory.toAbsolutePath().normalize();
    for (Project project : openProjects) {
      if (path.toString().replace('\\', '/').equals(project.getBasePath())) return project;
    }
    ProjectImpl project = new ProjectImpl(path, PluginDescriptorLoader.loaded());
    project.setOpen(true);
    openProjects.add(project);
    return project;
  }

  public void closeProject(@NotNull Project project) {
    openProjects.remove(project);
    if (project instanceof ProjectImpl impl) impl.setOpen(false);
    project.dispose();
  }

  @Override
  public boolean closeAndDispose(@NotNull Project project) {
    closeProject(project);
    return true;
  }

  /** Whether the project is a light test project; the stand-in opens none. */
  public static boolean isLight(@NotNull Project project) {
    return false;
  }
}
