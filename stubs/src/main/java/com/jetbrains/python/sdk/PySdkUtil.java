// Stand-in for the Python plugin's PySdkUtil: the language level of an interpreter SDK.
package com.jetbrains.python.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import com.jetbrains.python.psi.LanguageLevel;
import org.jetbrains.annotations.NotNull;

public final class PySdkUtil {
  private PySdkUtil() {
  }

  /** From the SDK's version string ("Python 3.11.2"). */
  public static @NotNull LanguageLevel getLanguageLevelForSdk(@NotNull Sdk sdk) {
    String version = sdk.getVersionString();
    return LanguageLevel.fromPythonVersion(version == null ? null : version.replaceFirst("^\\D*", ""));
  }
}
