/*
 * Holds one icon constant, loaded during class initialization from an SVG resource through the
 * load helper below.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionExecutionIcons {

  public static final @NotNull Icon СoreDumpDebug =
          load("icons/сoreDumpDebug.svg", -6915008137791323588L, 0);

  /**
   * Resolves the path against this class's own class loader.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, ClionExecutionIcons.class.getClassLoader(), cacheKey, flags);
  }
}
