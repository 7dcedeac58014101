/*
 * Exposes a shared debugger icon, loaded once at class initialization through the platform
 * IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrDebuggerIcons {
  @NotNull
  public static final Icon ValueMuted = load("/icons/valueMuted.svg");

  @NotNull
  private static Icon load(@NotNull String path) {
    // Passes this class so the icon path is looked up through its class loader.
    return IconManager.getInstance().getIcon(path, CidrDebuggerIcons.class);
  }
}
