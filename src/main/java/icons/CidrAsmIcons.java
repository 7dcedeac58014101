/*
 * Holds the assembly file-type icon as a constant that is loaded once, at class initialization,
 * through the platform IconManager using this class's own class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrAsmIcons {

  @NotNull
  public static final Icon Asm = load("icons/fileTypes/asm.svg", -1608682095, 0);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    Icon icon = IconManager
        .getInstance()
        .loadRasterizedIcon(path, CidrAsmIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }

}
