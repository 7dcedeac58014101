// Stand-in for the host platform's ExternalSystemUtil: starts the refresh (re-import) of an external project. The
// import machinery is not here, so nothing is started.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import org.jetbrains.annotations.NotNull;

public final class ExternalSystemUtil {
  private ExternalSystemUtil() {
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull ImportSpecBuilder importSpec) {
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull com.intellij.openapi.externalSystem.importing.ImportSpec importSpec) {
  }
}
