/*
 * Exposes four toolchain icons as constants, each loaded from an SVG under icons/toolchains by the
 * shared helper.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the toolchain kinds, loaded once at class initialization.
 */
public final class ClionToolchainsIcons {

  @NotNull
  public static final Icon Cygwin = load("icons/toolchains/cygwin.svg");

  @NotNull
  public static final Icon MinGW = load("icons/toolchains/mingw.svg");

  @NotNull
  public static final Icon MSVC = load("icons/toolchains/msvc.svg");

  @NotNull
  public static final Icon RemoteToolSet = load("icons/toolchains/remoteToolSet.svg");

  @NotNull
  private static Icon load(@NotNull String path) {
    // The path goes to this class's class loader, which takes resource names without a leading
    // slash.
    return IconManager.getInstance().loadRasterizedIcon(path, ClionToolchainsIcons.class.getClassLoader(), 0, 0);
  }
}
