// Stand-in for the host platform's SdkType: a kind of SDK (registered under com.intellij.sdkType) that finds, names and sets up its SDKs.
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SdkType implements SdkTypeId {
  public static final ExtensionPointName<SdkType> EP_NAME = ExtensionPointName.create("com.intellij.sdkType");

  private final String myName;

  protected SdkType(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  /** The registered SDK type of the class; fails when none is registered. */
  public static @NotNull <T extends SdkType> T findInstance(@NotNull Class<T> cls) {
    for (SdkType each : EP_NAME.getExtensionList()) {
      if (cls.isInstance(each)) return cls.cast(each);
    }
    throw new IllegalStateException("SDK type not registered: " + cls.getName());
  }

  public abstract @Nullable String suggestHomePath();

  public abstract boolean isValidSdkHome(String path);

  public @Nullable String getVersionString(String sdkHome) {
    return null;
  }

  public void setupSdkPaths(@NotNull Sdk sdk) {
  }

  public abstract @NotNull String suggestSdkName(@Nullable String currentSdkName, String sdkHome);

  public abstract @Nullable AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel, @NotNull SdkModificator sdkModificator);

  public abstract void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional);

  public abstract @NotNull String getPresentableName();
}
