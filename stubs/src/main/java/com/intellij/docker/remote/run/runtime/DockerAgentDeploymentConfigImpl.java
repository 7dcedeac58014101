// Stand-in for the host Docker plugin's DockerAgentDeploymentConfigImpl: what a container is started with (image, command,
// user, working directory, environment, volumes, extra docker run options).
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerAgentDeploymentConfigImpl {
  private final String myImageName;
  private final DockerVolumeBinding[] myVolumeBindings;
  private String[] myCommand;
  private String[] myEntrypoint;
  private String myWorkingDir;
  private String myUser;
  private DockerEnvVar[] myEnvs = new DockerEnvVar[0];

  public DockerAgentDeploymentConfigImpl(@Nullable String imageName, DockerVolumeBinding @Nullable [] volumeBindings) {
    myImageName = imageName;
    myVolumeBindings = volumeBindings == null ? new DockerVolumeBinding[0] : volumeBindings;
  }

  public @Nullable String getImageName() {
    return myImageName;
  }

  public DockerVolumeBinding @NotNull [] getVolumeBindings() {
    return myVolumeBindings;
  }

  /**
   * Always null in this stub, which has no way to set run options; the plugin's config returns the
   * options set on it.
   */
  public String @Nullable [] getCustomRunOptions() {
    return null;
  }

  public boolean withTty() {
    return false;
  }

  public @NotNull DockerAgentDeploymentConfigImpl withCommand(String @NotNull ... command) {
    myCommand = command;
    return this;
  }

  public String @Nullable [] getCommand() {
    return myCommand;
  }

  public @NotNull DockerAgentDeploymentConfigImpl withEntrypoint(String @NotNull [] entrypoint) {
    myEntrypoint = entrypoint;
    return this;
  }

  public String @Nullable [] getEntrypoint() {
    return myEntrypoint;
  }

  public @NotNull DockerAgentDeploymentConfigImpl withWorkingDir(@Nullable String workingDir) {
    myWorkingDir = workingDir;
    return this;
  }

  public @Nullable String getWorkingDir() {
    return myWorkingDir;
  }

  public @NotNull DockerAgentDeploymentConfigImpl withUser(@Nullable String user) {
    myUser = user;
    return this;
  }

  public @Nullable String getUser() {
    return myUser;
  }

  public @NotNull DockerAgentDeploymentConfigImpl withEnvs(DockerEnvVar @NotNull [] envs) {
    myEnvs = envs;
    return this;
  }

  public DockerEnvVar @NotNull [] getEnvs() {
    return myEnvs;
  }
}
