// Stand-in for the host Docker plugin's DockerProcessUtil: fills a container's deployment config from a command line and
// the user's container settings.
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class DockerProcessUtil {
  /** A builder holding the given bindings and those of the settings. */
  public static @NotNull VolumesBuilder setupVolumesBinds(@Nullable List<DockerVolumeBinding> bindings,
                                                          @Nullable DockerContainerSettings settings) {
    VolumesBuilder builder = VolumesBuilder.builder();
    if (bindings != null) builder.addBoundVolumes(bindings);
    if (settings != null) builder.addBoundVolumes(settings.getVolumeBindings());
    return builder;
  }

  /**
   * The config gets the command line's environment, then the settings' variables. No ports are published by this
   * stand-in, whatever the ports builder and the flags ask.
   */
  public static void prepareConfig(@NotNull DockerAgentDeploymentConfigImpl config, @NotNull GeneralCommandLine commandLine,
                                   @Nullable DockerContainerSettings settings, @NotNull PortsBuilder ports,
                                   boolean publishAllPorts, boolean setupPorts) {
    EnvsBuilder envs = EnvsBuilder.builder().addEnvs(commandLine.getEnvironment());
    if (settings != null) envs.addEnvs(settings.getEnvVars());
    config.withEnvs(envs.buildEnvs());
  }
}
