// Stand-in for the host platform's Sdk: a configured SDK of a project.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public interface Sdk {
  @NotNull String getName();

  String getHomePath();

  @NotNull SdkModificator getSdkModificator();

  /** The kind of the SDK; not known for SDKs that do not say. */
  default @org.jetbrains.annotations.Nullable SdkTypeId getSdkType() {
    return null;
  }
}
