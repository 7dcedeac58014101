// Stand-in for the host Docker plugin's DockerUtils: paths of a docker-machine VM on Windows.
package com.intellij.docker.utils;

import com.intellij.docker.DockerCloudConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DockerUtils {
  private static final Pattern DRIVE_PATH = Pattern.compile("/([a-zA-Z])(/.*)?");

  /** A docker-machine VM sees drive C: as /c: "/c/Users/me" is "C:/Users/me". Null for a path under no drive. */
  public static @Nullable String convertDockerMachinePathToLocalPath(@NotNull DockerCloudConfiguration configuration, @NotNull String path) {
    Matcher matcher = DRIVE_PATH.matcher(path);
    if (!matcher.matches()) return null;
    String rest = matcher.group(2);
    return matcher.group(1).toUpperCase() + ":" + (rest == null ? "/" : rest);
  }
}
