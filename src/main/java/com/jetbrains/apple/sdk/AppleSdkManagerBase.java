package com.jetbrains.apple.sdk;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Apple SDKs known on this machine. The base knows none; an SDK manager that reads them from an
 * Xcode installation lists them in {@link #getAllSdks()}.
 */
public class AppleSdkManagerBase {
  public static @NotNull AppleSdkManagerBase getInstance() {
    return ApplicationManager.getApplication().getService(AppleSdkManagerBase.class);
  }

  public @NotNull List<AppleSdkBase> getAllSdks() {
    return Collections.emptyList();
  }

  /** The SDKs Swift code can be built against: every known SDK that names its platform. */
  public @NotNull List<AppleSdkBase> getSwiftSdks() {
    List<AppleSdkBase> result = new ArrayList<>();
    for (AppleSdkBase sdk : getAllSdks()) {
      if (sdk.getPlatformName() != null) result.add(sdk);
    }
    return result;
  }

  /** The SDK Swift packages are built against on this host: the first macOS SDK, if any. */
  public @Nullable AppleSdkBase getHostSwiftPackageSdk() {
    for (AppleSdkBase sdk : getSwiftSdks()) {
      if (sdk.isMacOS()) return sdk;
    }
    return null;
  }
}
