// Stand-in for the host platform's ProjectSystemId: the id and shown name of an external build system.
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class ProjectSystemId {
  private final String id;
  private final String readableName;

  public ProjectSystemId(@NotNull String id) {
    this(id, id);
  }

  public ProjectSystemId(@NotNull String id, @NotNull String readableName) {
    this.id = id;
    this.readableName = readableName;
  }

  public @NotNull String getId() {
    return id;
  }

  public @NotNull String getReadableName() {
    return readableName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProjectSystemId other && other.id.equals(id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public String toString() {
    return id;
  }
}
