// Stand-in for the host platform's ExternalSystemProjectLinkListener: told when external projects are linked or unlinked.
package com.intellij.openapi.externalSystem.autolink;

import org.jetbrains.annotations.NotNull;

public interface ExternalSystemProjectLinkListener {
  default void onProjectLinked(@NotNull String externalProjectPath) {
  }

  default void onProjectUnlinked(@NotNull String externalProjectPath) {
  }
}
