/*
 * Application service that asks the Swift module's extractor for a configuration's SDK and narrows
 * the general SDK type it returns to an Xcode framework SDK.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.apple.sdk.AppleSdkBase;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Apple SDK a resolve configuration builds against, as the registered SDK-info extractors tell it.
 */
public class AppleSdkDetector {
  public static @NotNull AppleSdkDetector getInstance() {
    return ApplicationManager.getApplication().getService(AppleSdkDetector.class);
  }

  public @Nullable AppleSdk getSdk(@Nullable OCResolveConfiguration configuration) {
    if (configuration == null) return null;
    AppleSdkBase sdk = SwiftOCResolveConfigurationSdkInfoExtractor.Companion.getSdk(configuration);
    // A null configuration, no SDK, or an SDK of any other kind gives null.
    return sdk instanceof AppleSdk ? (AppleSdk)sdk : null;
  }
}
