// Stand-in for the Ruby plugin's RubySdkAdditionalData: the interpreter a Ruby SDK names.
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RubySdkAdditionalData {
  /** The Ruby data of the SDK: a Ruby SDK's home path is its interpreter; none for other SDKs. */
  public static @Nullable RubySdkAdditionalData from(@Nullable Sdk sdk) {
    return RubySdkUtil.isRubySDK(sdk) && sdk.getHomePath() != null ? new RubySdkAdditionalData() : null;
  }

  public @NotNull String getInterpreterPath(@Nullable Sdk sdk) {
    String home = sdk != null ? sdk.getHomePath() : null;
    return home != null ? home : "/usr/bin/ruby";
  }
}
