// Stand-in for the host platform's ProjectManager: the open projects.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectManagerImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Its instance is a fixed static ProjectManagerImpl, not the host's application service.
 */
public abstract class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManagerImpl();

  public static @NotNull ProjectManager getInstance() {
    return INSTANCE;
  }

  public abstract @NotNull Project @NotNull [] getOpenProjects();

  public abstract @NotNull Project getDefaultProject();

  public static final com.intellij.util.messages.Topic<ProjectManagerListener> TOPIC =
    new com.intellij.util.messages.Topic<>("Project open and close events", ProjectManagerListener.class);
}
