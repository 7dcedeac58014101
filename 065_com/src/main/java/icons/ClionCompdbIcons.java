/*
 * Loads an icon constant once, at class initialization, through the platform IconManager,
 * resolving the SVG path against this class's loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionCompdbIcons {
  
  @NotNull
  public static final Icon CompDBLoadChanges = load("icons/compDBLoadChanges.svg", 1068689624, 2);
  
  @NotNull
  private static Icon load(@NotNull final String path, final int cacheKey, final int flags) {
    // The numeric cacheKey and flags pass through unchanged to the icon manager.
    final Icon icon = IconManager.getInstance().loadRasterizedIcon(path, ClionCompdbIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
