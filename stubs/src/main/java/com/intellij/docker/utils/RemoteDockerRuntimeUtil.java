// Stand-in for the host Docker plugin's RemoteDockerRuntimeUtil: copies a path out of a container, as a tar archive.
package com.intellij.docker.utils;

import com.intellij.docker.agent.DockerAgentContainer;
import com.intellij.docker.remoteRunRuntime.WrappedNotFoundException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

public final class RemoteDockerRuntimeUtil {
  /**
   * Hands the tar archive of the container's path to the consumer (the archive is deleted afterwards). A path the
   * container lacks is a WrappedNotFoundException.
   */
  public static void download(@NotNull DockerAgentContainer container, @NotNull String remotePath, @Nullable String accountName,
                              @NotNull Consumer<File> tarConsumer) throws ServerRuntimeException, IOException {
    File tar = Files.createTempFile("docker-cp", ".tar").toFile();
    try {
      Process process = new ProcessBuilder(container.runtime().dockerCommand(List.of("cp", container.id() + ":" + remotePath, "-")))
        .redirectOutput(tar).start();
      String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      if (process.waitFor() != 0) {
        if (stderr.contains("No such") || stderr.contains("Could not find")) throw new WrappedNotFoundException(stderr);
        throw new ServerRuntimeException(stderr);
      }
      tarConsumer.accept(tar);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ServerRuntimeException(e);
    }
    finally {
      Files.deleteIfExists(tar.toPath());
    }
  }
}
