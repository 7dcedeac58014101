/*
 * Holds the CMake icon constants; each is loaded once, at class initialization, by resolving an
 * SVG resource path against this class through the platform IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class CMakeIcons {
  private static Icon load(final String path) {
    return IconManager.getInstance().getIcon(path, CMakeIcons.class);
  }

  public static final Icon CMake = load("/icons/CMake.svg");

  public static final Icon CMake_Function = load("/icons/CMake_Function.svg");

  public static final Icon CMake_Macro = load("/icons/CMake_Macro.svg");

}
