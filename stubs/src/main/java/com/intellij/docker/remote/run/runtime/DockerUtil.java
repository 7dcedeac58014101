// Stand-in for the host Docker plugin's DockerUtil: the images a daemon has.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DockerUtil {
  /** The repository tags of each tagged image (untagged, dangling images are left out), one array an image. */
  @Deprecated
  public static @NotNull List<String[]> getNotTemplateImages(@NotNull DockerCloudConfiguration configuration) throws ServerRuntimeException {
    ProcessOutput output = RemoteDockerRuntime.create(configuration, null).run(List.of("images", "--format", "{{.ID}} {{.Repository}}:{{.Tag}}"));
    if (output.getExitCode() != 0) throw new ServerRuntimeException(output.getStderr().trim());
    Map<String, List<String>> tagsById = new LinkedHashMap<>();
    for (String line : output.getStdoutLines()) {
      String[] idAndTag = line.trim().split(" ", 2);
      if (idAndTag.length < 2 || idAndTag[1].contains("<none>")) continue;
      tagsById.computeIfAbsent(idAndTag[0], id -> new ArrayList<>()).add(idAndTag[1]);
    }
    return tagsById.values().stream().map(tags -> tags.toArray(new String[0])).toList();
  }
}
