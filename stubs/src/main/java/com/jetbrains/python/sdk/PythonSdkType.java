// Stand-in for the Python plugin's PythonSdkType: the kind of a Python interpreter SDK.
package com.jetbrains.python.sdk;

import com.intellij.openapi.projectRoots.AdditionalDataConfigurable;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkModel;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkType;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Files;
import java.nio.file.Path;

public class PythonSdkType extends SdkType {
  public PythonSdkType() {
    super("Python SDK");
  }

  @Override
  public @Nullable String suggestHomePath() {
    // Always null in this stub; the Python plugin suggests a detected interpreter's path when it
    // finds one.
    return null;
  }

  @Override
  public boolean isValidSdkHome(String path) {
    // Any executable file passes in this stub, unlike the Python plugin, which requires a
    // recognized Python interpreter.
    return path != null && Files.isExecutable(Path.of(path));
  }

  @Override
  public @NotNull String suggestSdkName(@Nullable String currentSdkName, String sdkHome) {
    return currentSdkName != null ? currentSdkName : "Python (" + sdkHome + ")";
  }

  @Override
  public @Nullable AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel, @NotNull SdkModificator sdkModificator) {
    return null;
  }

  @Override
  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Python";
  }
}
