// Stand-in for the host platform's SdkConfigurationUtil: adds and removes SDKs of the IDE's SDK table.
package com.intellij.openapi.projectRoots.impl;

import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

public final class SdkConfigurationUtil {
  public static void addSdk(@NotNull Sdk sdk) {
    ProjectJdkTable.getInstance().addJdk(sdk);
  }

  public static void removeSdk(@NotNull Sdk sdk) {
    ProjectJdkTable.getInstance().removeJdk(sdk);
  }
}
