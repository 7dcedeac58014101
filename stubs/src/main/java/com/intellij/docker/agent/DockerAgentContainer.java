// Stand-in for the host Docker plugin's agent container: one container of a daemon, by its id.
package com.intellij.docker.agent;

import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import org.jetbrains.annotations.NotNull;

public record DockerAgentContainer(@NotNull RemoteDockerRuntime runtime, @NotNull String id) {
}
