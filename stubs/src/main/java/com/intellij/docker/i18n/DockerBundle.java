// Stand-in for the host Docker plugin's DockerBundle: messages of messages/DockerBundle.properties.
package com.intellij.docker.i18n;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class DockerBundle extends DynamicBundle {
  private static final DockerBundle INSTANCE = new DockerBundle();

  private DockerBundle() {
    super(DockerBundle.class, "messages.DockerBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
