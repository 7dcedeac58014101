// Stand-in for the Ruby plugin's GemInstallUtil: installs gems into a Ruby SDK; without the Ruby plugin each requested gem fails.
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

public final class GemInstallUtil {
  private GemInstallUtil() {
  }

  /** Nothing is installed: every requirement is reported in the errors, and the callback is not run. */
  public static void installGemsRequirements(@NotNull Sdk sdk, @Nullable Module module, @NotNull List<GemDependency> dependencies,
                                             boolean a, boolean b, boolean c, boolean d, boolean e, boolean f,
                                             @Nullable Runnable callback, @NotNull Map<GemDependency, String> errors) {
    for (GemDependency each : dependencies) {
      errors.put(each, "the Ruby plugin is not available");
    }
  }
}
