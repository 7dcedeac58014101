// Stand-in for the host platform's ExternalSystemTaskId: identifies one external-system task of a project.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicLong;

public final class ExternalSystemTaskId {
  private static final AtomicLong COUNTER = new AtomicLong();

  private final ProjectSystemId projectSystemId;
  private final ExternalSystemTaskType type;
  private final String ideProjectId;
  private final long id;

  private ExternalSystemTaskId(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type,
                               @NotNull String ideProjectId, long id) {
    this.projectSystemId = projectSystemId;
    this.type = type;
    this.ideProjectId = ideProjectId;
    this.id = id;
  }

  public static @NotNull ExternalSystemTaskId create(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type,
                                                     @NotNull Project project) {
    return create(projectSystemId, type, getProjectId(project));
  }

  public static @NotNull ExternalSystemTaskId create(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type,
                                                     @NotNull String ideProjectId) {
    return new ExternalSystemTaskId(projectSystemId, type, ideProjectId, COUNTER.incrementAndGet());
  }

  public static @NotNull String getProjectId(@NotNull Project project) {
    return project.getName() + ":" + project.getLocationHash();
  }

  public @NotNull ProjectSystemId getProjectSystemId() {
    return projectSystemId;
  }

  public @NotNull ExternalSystemTaskType getType() {
    return type;
  }

  public @NotNull String getIdeProjectId() {
    return ideProjectId;
  }

  public long getId() {
    return id;
  }

  /** The open project this task belongs to, or null when it is no longer open. */
  public @Nullable Project findProject() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (ideProjectId.equals(getProjectId(project))) return project;
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExternalSystemTaskId other && other.id == id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public String toString() {
    return id + ":" + projectSystemId + ":" + type;
  }
}
