// Stand-in for the host Docker plugin's DockerEnvVar: one environment variable of a container.
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class DockerEnvVar {
  private final String myName;
  private final String myValue;

  public DockerEnvVar(@NotNull String name, @NotNull String value) {
    myName = name;
    myValue = value;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DockerEnvVar other && myName.equals(other.myName) && myValue.equals(other.myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myValue);
  }
}
