// Stand-in for the host Docker plugin's RemoteDockerRuntime: a connection to one Docker daemon. Requests go to the docker
// command line client on this machine, pointed at the daemon's API URL; the agent holds a docker-java client for it.
package com.intellij.docker.remoteRunRuntime;

import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class RemoteDockerRuntime {
  private final DockerCloudConfiguration myAccount;
  private final DockerAgent myAgent;

  private RemoteDockerRuntime(@NotNull DockerCloudConfiguration account, @NotNull DockerAgent agent) {
    myAccount = account;
    myAgent = agent;
  }

  public static @NotNull RemoteDockerRuntime create(@NotNull DockerCloudConfiguration configuration, @Nullable Project project)
    throws ServerRuntimeException {
    try {
      String url = configuration.getApiUrl();
      DefaultDockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(url).build();
      ZerodepDockerHttpClient http = new ZerodepDockerHttpClient.Builder().dockerHost(URI.create(url)).build();
      return new RemoteDockerRuntime(configuration, new DockerAgent(DockerClientImpl.getInstance(config, http)));
    }
    catch (RuntimeException e) {
      throw new ServerRuntimeException(e);
    }
  }

  public @NotNull DockerCloudConfiguration getAccount() {
    return myAccount;
  }

  public @NotNull DockerAgent getAgent() {
    return myAgent;
  }

  /** The docker command line client's arguments for this daemon, followed by the given ones. */
  public @NotNull List<String> dockerCommand(@NotNull List<String> args) {
    List<String> command = new ArrayList<>(List.of("docker", "-H", myAccount.getApiUrl()));
    command.addAll(args);
    return command;
  }

  /** Runs the docker client with the arguments and waits for it; a client that cannot start is a ServerRuntimeException. */
  public @NotNull ProcessOutput run(@NotNull List<String> args) throws ServerRuntimeException {
    try {
      Process process = new ProcessBuilder(dockerCommand(args)).start();
      process.getOutputStream().close();
      CompletableFuture<byte[]> stderr = CompletableFuture.supplyAsync(() -> {
        try {
          return process.getErrorStream().readAllBytes();
        }
        catch (IOException e) {
          return new byte[0];
        }
      });
      String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int exitCode = process.waitFor();
      return new ProcessOutput(stdout, new String(stderr.join(), StandardCharsets.UTF_8), exitCode, false, false);
    }
    catch (IOException e) {
      throw new ServerRuntimeException(e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ServerRuntimeException(e);
    }
  }
}
