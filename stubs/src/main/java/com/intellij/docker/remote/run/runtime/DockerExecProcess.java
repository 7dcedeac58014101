// Stand-in for the host Docker plugin's DockerExecProcess: a program running in its own container, as a local process
// (the docker client attached to the container).
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class DockerExecProcess extends Process {
  private final RemoteDockerApplicationRuntime myApplicationRuntime;
  private final Process myAttached;

  private DockerExecProcess(@NotNull RemoteDockerApplicationRuntime applicationRuntime, @NotNull Process attached) {
    myApplicationRuntime = applicationRuntime;
    myAttached = attached;
  }

  public @NotNull RemoteDockerApplicationRuntime getApplicationRuntime() {
    return myApplicationRuntime;
  }

  @Override
  public OutputStream getOutputStream() {
    return myAttached.getOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    return myAttached.getInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    return myAttached.getErrorStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    return myAttached.waitFor();
  }

  @Override
  public int exitValue() {
    return myAttached.exitValue();
  }

  @Override
  public void destroy() {
    myAttached.destroy();
  }

  public static final class Factory {
    /** Creates the container, starts it attached, and removes it once the program has ended. */
    public static @NotNull DockerExecProcess startProcessWithRemove(@NotNull RemoteDockerRuntime runtime,
                                                                    @NotNull DockerAgentDeploymentConfigImpl config)
      throws IOException, ServerRuntimeException {
      RemoteDockerApplicationRuntime applicationRuntime = RemoteDockerApplicationRuntime.create(runtime, config);
      // Runs the local docker command-line client, where the plugin attaches to the container
      // through the daemon's API.
      Process attached = new ProcessBuilder(runtime.dockerCommand(List.of("start", "-a", "-i", applicationRuntime.getContainerId()))).start();
      attached.onExit().thenRun(applicationRuntime::removeContainer);
      return new DockerExecProcess(applicationRuntime, attached);
    }
  }
}
