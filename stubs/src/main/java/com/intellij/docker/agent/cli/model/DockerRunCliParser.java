// Stand-in for the host Docker plugin's DockerRunCliParser: reads docker run options into a docker-java create-container
// command. Knows the options a toolchain's container uses: user, volumes, environment, working directory, entrypoint,
// name, --rm and --privileged, each as "-o VALUE", "--option VALUE" or "--option=VALUE".
package com.intellij.docker.agent.cli.model;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.HostConfig;
import com.intellij.docker.agent.ApiTaskException;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DockerRunCliParser {
  public void parse(@NotNull CreateContainerCmd command, String @NotNull [] options) throws ApiTaskException {
    HostConfig hostConfig = command.getHostConfig() != null ? command.getHostConfig() : HostConfig.newHostConfig();
    List<Bind> binds = new ArrayList<>(hostConfig.getBinds() == null ? List.of() : Arrays.asList(hostConfig.getBinds()));
    List<String> env = new ArrayList<>(command.getEnv() == null ? List.of() : Arrays.asList(command.getEnv()));
    for (int i = 0; i < options.length; i++) {
      String option = options[i];
      String value = null;
      int eq = option.indexOf('=');
      if (option.startsWith("--") && eq > 0) {
        value = option.substring(eq + 1);
        option = option.substring(0, eq);
      }
      switch (option) {
        case "--rm" -> hostConfig.withAutoRemove(value == null || Boolean.parseBoolean(value));
        case "--privileged" -> hostConfig.withPrivileged(value == null || Boolean.parseBoolean(value));
        case "-u", "--user", "-v", "--volume", "-e", "--env", "-w", "--workdir", "--entrypoint", "--name" -> {
          if (value == null) {
            if (i + 1 >= options.length) throw new ApiTaskException("Option " + option + " needs a value");
            value = options[++i];
          }
          switch (option) {
            case "-u", "--user" -> command.withUser(value);
            case "-v", "--volume" -> binds.add(parseBind(value));
            case "-e", "--env" -> env.add(value);
            case "-w", "--workdir" -> command.withWorkingDir(value);
            case "--entrypoint" -> command.withEntrypoint(value.isEmpty() ? new String[]{""} : new String[]{value});
            default -> command.withName(value);
          }
        }
        // Any other option fails here, unlike the Docker plugin's parser, which accepts the wider
        // docker run option set.
        default -> throw new ApiTaskException("Unknown docker run option: " + option);
      }
    }
    command.withEnv(env).withHostConfig(hostConfig.withBinds(binds));
  }

  private static @NotNull Bind parseBind(@NotNull String value) throws ApiTaskException {
    try {
      return Bind.parse(value);
    }
    catch (IllegalArgumentException e) {
      throw new ApiTaskException("Invalid volume: " + value);
    }
  }
}
