// Stand-in for the Python plugin's PythonSdkUtil: the Python interpreter of a module.
package com.jetbrains.python.sdk;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public final class PythonSdkUtil {
  private PythonSdkUtil() {
  }

  /** The stand-in modules carry no SDK of their own: the first Python SDK configured in the IDE. */
  public static @Nullable Sdk findPythonSdk(@Nullable Module module) {
    if (module == null) return null;
    for (Sdk sdk : ProjectJdkTable.getInstance().getAllJdks()) {
      if (sdk.getSdkType() instanceof PythonSdkType) return sdk;
    }
    return null;
  }

  /** An interpreter on another machine has a URL-like home ("ssh://...", "docker://..."). */
  public static boolean isRemote(@Nullable Sdk sdk) {
    String home = sdk == null ? null : sdk.getHomePath();
    return home != null && home.contains("://");
  }
}
