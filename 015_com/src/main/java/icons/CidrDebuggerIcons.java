/*
 * Holds debugger icons as static constants, each loaded once when the class initializes, through
 * the platform IconManager, from a new-UI SVG path and a classic SVG path, with a fixed cache key
 * and flags.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrDebuggerIcons {
  public static final @NotNull Icon Register = load("icons/expui/register.svg", "icons/register.svg", -300600148, 0);
  public static final @NotNull Icon Registers = load("icons/expui/registers.svg", "icons/registers.svg", 654419523, 0);
  public static final @NotNull Icon ReturnValue = load("icons/expui/returnValue.svg", "icons/returnValue.svg", -282510398, 2);
  public static final @NotNull Icon ValueMuted = load("icons/expui/valueMuted.svg", "icons/valueMuted.svg", 1801708420, 0);

  /**
   * Passes the classic path before the new-UI path to loadRasterizedIcon, the reverse of this
   * method's own parameter order, and resolves both through this class's class loader.
   */
  private static @NotNull Icon load(@NotNull String expUIPath, @NotNull String path, int cacheKey, int flags) {
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CidrDebuggerIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
