// Stand-in for the external system support's icons class.
package icons;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class ExternalSystemIcons {
  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().getIcon(path, ExternalSystemIcons.class);
  }

  public static final @NotNull Icon Task = load("icons/task.svg");
}
