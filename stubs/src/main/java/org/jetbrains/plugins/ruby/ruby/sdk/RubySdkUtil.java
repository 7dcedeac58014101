// Stand-in for the Ruby plugin's RubySdkUtil: whether an SDK is a Ruby interpreter.
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public final class RubySdkUtil {
  private RubySdkUtil() {
  }

  public static boolean isRubySDK(@Nullable Sdk sdk) {
    return sdk != null && RubySdkType.getInstance().equals(sdk.getSdkType());
  }
}
