// Stand-in for the host Docker plugin's DockerDefaultConnectionConfigurator: the connection to a daemon by its API URL.
package com.intellij.docker.connection;

import org.jetbrains.annotations.NotNull;

public final class DockerDefaultConnectionConfigurator {
  /** A rootless daemon listens on a socket in its user's runtime directory (/run/user/UID/docker.sock). */
  public static boolean isRootless(@NotNull String apiUrl) {
    return apiUrl.startsWith("unix://") && apiUrl.contains("/run/user/");
  }
}
