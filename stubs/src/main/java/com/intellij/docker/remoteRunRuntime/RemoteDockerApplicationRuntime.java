// Stand-in for the host Docker plugin's RemoteDockerApplicationRuntime: one container made from a deployment config, with
// commands run in it and its removal, through the docker command line client.
package com.intellij.docker.remoteRunRuntime;

import com.intellij.docker.agent.DockerAgentContainer;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RemoteDockerApplicationRuntime {
  private final RemoteDockerRuntime myRuntime;
  private final String myContainerId;

  private RemoteDockerApplicationRuntime(@NotNull RemoteDockerRuntime runtime, @NotNull String containerId) {
    myRuntime = runtime;
    myContainerId = containerId;
  }

  /** Creates (does not start) a container of the config's image, with stdin kept open. */
  public static @NotNull RemoteDockerApplicationRuntime create(@NotNull RemoteDockerRuntime runtime,
                                                               @NotNull DockerAgentDeploymentConfigImpl config)
    throws ServerRuntimeException {
    List<String> args = new ArrayList<>(List.of("create", "-i"));
    args.addAll(runArguments(config));
    String id = check(runtime.run(args)).getStdout().trim();
    return new RemoteDockerApplicationRuntime(runtime, id);
  }

  /** Pulls the config's image first, then creates the container. */
  public static @NotNull RemoteDockerApplicationRuntime createWithPullImage(@NotNull RemoteDockerRuntime runtime,
                                                                            @NotNull DockerAgentDeploymentConfigImpl config)
    throws ServerRuntimeException, IOException {
    check(runtime.run(List.of("pull", String.valueOf(config.getImageName()))));
    return create(runtime, config);
  }

  /** docker create's options for the config, then the image and the command. */
  static @NotNull List<String> runArguments(@NotNull DockerAgentDeploymentConfigImpl config) {
    List<String> args = new ArrayList<>();
    if (config.withTty()) args.add("-t");
    if (config.getUser() != null) args.addAll(List.of("-u", config.getUser()));
    if (config.getWorkingDir() != null) args.addAll(List.of("-w", config.getWorkingDir()));
    if (config.getEntrypoint() != null) args.add("--entrypoint=" + String.join(" ", config.getEntrypoint()));
    for (DockerEnvVar env : config.getEnvs()) args.addAll(List.of("-e", env.getName() + "=" + env.getValue()));
    for (DockerVolumeBinding binding : config.getVolumeBindings()) {
      args.addAll(List.of("-v", binding.getHostPath() + ":" + binding.getContainerPath() + (binding.isReadOnly() ? ":ro" : "")));
    }
    if (config.getCustomRunOptions() != null) args.addAll(Arrays.asList(config.getCustomRunOptions()));
    args.add(String.valueOf(config.getImageName()));
    if (config.getCommand() != null) args.addAll(Arrays.asList(config.getCommand()));
    return args;
  }

  static @NotNull ProcessOutput check(@NotNull ProcessOutput output) throws ServerRuntimeException {
    if (output.getExitCode() != 0) throw new ServerRuntimeException(output.getStderr().trim());
    return output;
  }

  public @NotNull String getContainerId() {
    return myContainerId;
  }

  public @NotNull DockerAgentContainer getAgentContainer() {
    return new DockerAgentContainer(myRuntime, myContainerId);
  }

  public void startAndAttach() throws ServerRuntimeException, IOException {
    check(myRuntime.run(List.of("start", myContainerId)));
  }

  /** Runs the command in the running container; its output and exit code are the result. */
  public @NotNull ProcessOutput execWithoutTty(String @NotNull [] command, @Nullable String workingDir, @NotNull List<String> envs)
    throws ServerRuntimeException, IOException {
    List<String> args = new ArrayList<>(List.of("exec"));
    if (workingDir != null) args.addAll(List.of("-w", workingDir));
    for (String env : envs) args.addAll(List.of("-e", env));
    args.add(myContainerId);
    args.addAll(Arrays.asList(command));
    return myRuntime.run(args);
  }

  public @NotNull ProcessOutput exec(String @NotNull ... command) throws ServerRuntimeException, IOException {
    return execWithoutTty(command, null, List.of());
  }

  /** Removes the container, stopping it first; a failure is logged. */
  public void removeContainer() {
    remove(List.of("rm", "-f", myContainerId));
  }

  public void removeContainerWithVolumes() {
    remove(List.of("rm", "-f", "-v", myContainerId));
  }

  private void remove(@NotNull List<String> args) {
    try {
      check(myRuntime.run(args));
    }
    catch (ServerRuntimeException e) {
      Logger.getInstance(RemoteDockerApplicationRuntime.class).warn("Cannot remove container " + myContainerId, e);
    }
  }
}
