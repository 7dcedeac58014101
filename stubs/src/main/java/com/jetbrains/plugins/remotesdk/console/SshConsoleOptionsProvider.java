// Stand-in for the remote SDK plug-in's SshConsoleOptionsProvider: a project's SSH console options.
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

public class SshConsoleOptionsProvider {
  private static final Map<Project, SshConsoleOptionsProvider> ourInstances = new WeakHashMap<>();
  private final Charset myCharset = StandardCharsets.UTF_8;

  public static synchronized @NotNull SshConsoleOptionsProvider getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new SshConsoleOptionsProvider());
  }

  /**
   * Always UTF-8 here, unlike the plug-in, whose encoding is configurable.
   */
  public @NotNull Charset getCharset() {
    return myCharset;
  }
}
