package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the debugger's icons as static constants, each built by load when the class first
 * initializes.
 */
public final class CidrDebuggerIcons {
  /**
   * Each constant hands two resource paths, an int cache key and int flags unchanged to load, so
   * editing one of these values changes only how that icon is looked up or rendered.
   */
  public static final @NotNull Icon Freeze = load("icons/freeze.svg", "icons/expui/freeze.svg", 754396711, 2);
  public static final @NotNull Icon FreezeAll = load("icons/freezeAll.svg", "icons/expui/freezeAll.svg", 1588999303, 2);
  public static final @NotNull Icon Register = load("icons/register.svg", "icons/expui/register.svg", -300600148, 0);
  public static final @NotNull Icon Registers = load("icons/registers.svg", "icons/expui/registers.svg", 654419523, 0);
  public static final @NotNull Icon ReturnValue = load("icons/returnValue.svg", "icons/expui/returnValue.svg", -282510398, 2);
  public static final @NotNull Icon Unfreeze = load("icons/unfreeze.svg", "icons/expui/unfreeze.svg", -1990816793, 0);
  public static final @NotNull Icon UnfreezeAll = load("icons/unfreezeAll.svg", "icons/expui/unfreezeAll.svg", -1695629805, 0);
  public static final @NotNull Icon ValueMuted = load("icons/valueMuted.svg", "icons/expui/valueMuted.svg", 1801708420, 0);

  /**
   * Asks IconManager's loadRasterizedIcon for the icon, resolving both paths through this class's
   * class loader, so the SVG files must be on that loader's classpath.
   */
  private static @NotNull Icon load(final @NotNull String path, final @NotNull String expUIPath, final int cacheKey, final int flags) {
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CidrDebuggerIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
