// Stand-in for the host platform's ProjectSystemId: the id and readable name of an external build system.
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public final class ProjectSystemId implements Serializable {
  private final String id;
  private final String readableName;

  public ProjectSystemId(@NotNull String id) {
    // The readable name here is just the id, while the platform's one-argument constructor derives
    // it as the id lower-cased with its first letter capitalized.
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
    return o instanceof ProjectSystemId other && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
