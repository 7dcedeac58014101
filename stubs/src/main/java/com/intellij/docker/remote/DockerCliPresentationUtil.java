// Stand-in for the host Docker plugin's DockerCliPresentationUtil: container settings shown as docker run options.
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.util.execution.ParametersListUtil;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class DockerCliPresentationUtil {
  /** The user's run options, then -v HOST:CONTAINER[:ro] for each binding and -e NAME=VALUE for each variable. */
  public static @NotNull List<String> toCliPresentationOptions(@NotNull DockerContainerSettings settings) {
    List<String> options = new ArrayList<>();
    if (settings.getRunCliOptions() != null) options.addAll(ParametersListUtil.parse(settings.getRunCliOptions()));
    for (String volume : settings.volumes) {
      options.add("-v");
      options.add(volume);
    }
    for (DockerEnvVar env : settings.getEnvVars()) {
      options.add("-e");
      options.add(env.getName() + "=" + env.getValue());
    }
    return options;
  }
}
