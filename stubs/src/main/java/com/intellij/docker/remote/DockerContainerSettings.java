// Stand-in for the host Docker plugin's DockerContainerSettings: the user's docker run options, volume bindings and
// environment of a container; its public fields are what the settings serializer saves.
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DockerContainerSettings {
  public String cliOptions;
  /** HOST:CONTAINER, with :ro when read-only. */
  public List<String> volumes = new ArrayList<>();
  /** NAME=VALUE. */
  public List<String> envs = new ArrayList<>();

  public static @NotNull DockerContainerSettings defaultSettings(int version) {
    return new DockerContainerSettings();
  }

  /** Settings saved in an older layout are brought to the current one; this stand-in has a single layout. */
  public static void upgradeSettings(@Nullable Project project, @NotNull DockerContainerSettings settings, int version) {
  }

  public @Nullable String getRunCliOptions() {
    return cliOptions;
  }

  public void setRunCliOptions(@Nullable String options) {
    cliOptions = options;
  }

  public @NotNull List<DockerVolumeBinding> getVolumeBindings() {
    List<DockerVolumeBinding> result = new ArrayList<>();
    for (String volume : volumes) {
      boolean readOnly = volume.endsWith(":ro");
      String binding = readOnly ? volume.substring(0, volume.length() - 3) : volume;
      int colon = binding.lastIndexOf(':');
      result.add(new DockerVolumeBindingImpl(binding.substring(colon + 1), binding.substring(0, colon), readOnly));
    }
    return result;
  }

  public void setVolumeBindings(@NotNull List<? extends DockerVolumeBinding> bindings) {
    volumes = new ArrayList<>();
    for (DockerVolumeBinding binding : bindings) {
      volumes.add(binding.getHostPath() + ":" + binding.getContainerPath() + (binding.isReadOnly() ? ":ro" : ""));
    }
  }

  public @NotNull List<DockerEnvVar> getEnvVars() {
    List<DockerEnvVar> result = new ArrayList<>();
    for (String env : envs) {
      int eq = env.indexOf('=');
      result.add(eq < 0 ? new DockerEnvVar(env, "") : new DockerEnvVar(env.substring(0, eq), env.substring(eq + 1)));
    }
    return result;
  }

  public void copyTo(@NotNull DockerContainerSettings other) {
    other.cliOptions = cliOptions;
    other.volumes = new ArrayList<>(volumes);
    other.envs = new ArrayList<>(envs);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DockerContainerSettings other &&
           Objects.equals(cliOptions, other.cliOptions) && volumes.equals(other.volumes) && envs.equals(other.envs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cliOptions, volumes, envs);
  }
}
