// Stand-in for the host Docker plugin's EnvsBuilder: collects the environment of a container to start.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerEnvVar;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EnvsBuilder {
  private final Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvironment;

  public static @NotNull EnvsBuilder builder() {
    return new EnvsBuilder();
  }

  /** A variable added again takes the later value. */
  public @NotNull EnvsBuilder addEnvs(@NotNull Map<String, String> envs) {
    myEnvs.putAll(envs);
    return this;
  }

  public @NotNull EnvsBuilder addEnvs(@NotNull List<DockerEnvVar> envs) {
    for (DockerEnvVar env : envs) myEnvs.put(env.getName(), env.getValue());
    return this;
  }

  /** Whether the image's own environment stays under the variables set here (a container always keeps it here). */
  public @NotNull EnvsBuilder withPassParentEnvironment(boolean pass) {
    myPassParentEnvironment = pass;
    return this;
  }

  public DockerEnvVar @NotNull [] buildEnvs() {
    return myEnvs.entrySet().stream().map(e -> new DockerEnvVar(e.getKey(), e.getValue())).toArray(DockerEnvVar[]::new);
  }
}
