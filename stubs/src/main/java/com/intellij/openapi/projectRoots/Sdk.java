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

  /** The version the SDK reports, e.g. "Python 3.11.2"; not known unless the SDK says. */
  default @org.jetbrains.annotations.Nullable String getVersionString() {
    return null;
  }
}
