// Stand-in for the host platform's ExternalSystemTaskId: identifies one task of an external system on a project.
package com.intellij.openapi.externalSystem.model.task;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public final class ExternalSystemTaskId implements Serializable {
  private static final AtomicLong COUNTER = new AtomicLong();

  private final ProjectSystemId projectSystemId;
  private final ExternalSystemTaskType type;
  private final String projectId;
  private final long id;

  private ExternalSystemTaskId(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type, @NotNull String projectId, long id) {
    this.projectSystemId = projectSystemId;
    this.type = type;
    this.projectId = projectId;
    this.id = id;
  }

  public static @NotNull ExternalSystemTaskId create(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type, @NotNull Project project) {
    return create(projectSystemId, type, project.getLocationHash());
  }

  public static @NotNull ExternalSystemTaskId create(@NotNull ProjectSystemId projectSystemId, @NotNull ExternalSystemTaskType type, @NotNull String projectId) {
    return new ExternalSystemTaskId(projectSystemId, type, projectId, COUNTER.incrementAndGet());
  }

  public @NotNull ProjectSystemId getProjectSystemId() {
    return projectSystemId;
  }

  public @NotNull ExternalSystemTaskType getType() {
    return type;
  }

  public @NotNull String getIdeProjectId() {
    return projectId;
  }

  public long getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExternalSystemTaskId other && id == other.id && type == other.type && projectSystemId.equals(other.projectSystemId);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

  @Override
  public String toString() {
    return id + ":" + projectSystemId + ":" + type;
  }

  /** The open project this task was created for, or null when it is no longer open. */
  public @org.jetbrains.annotations.Nullable Project findProject() {
    for (Project project : com.intellij.openapi.project.ProjectManager.getInstance().getOpenProjects()) {
      if (projectId.equals(project.getLocationHash())) return project;
    }
    return null;
  }
}
