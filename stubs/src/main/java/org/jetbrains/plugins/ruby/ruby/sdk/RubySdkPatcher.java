// Stand-in for the Ruby plugin's RubySdkPatcher: sets up the gem roots of a Ruby SDK, then runs the callback.
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RubySdkPatcher {
  private RubySdkPatcher() {
  }

  /** There are no gem roots to set up here; the callback runs at once. */
  public static void prepareGemRootsAndRefresh(@Nullable Sdk sdk, @NotNull Runnable afterRefresh) {
    afterRefresh.run();
  }

  public static void prepareGemRootsAndRefreshOnPooledThread(@Nullable Sdk sdk, @NotNull Runnable afterRefresh) {
    ApplicationManager.getApplication().executeOnPooledThread(afterRefresh);
  }
}
