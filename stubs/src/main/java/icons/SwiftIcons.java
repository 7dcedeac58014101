// Stand-in for the Swift language support's icons class.
package icons;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class SwiftIcons {
  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().getIcon(path, SwiftIcons.class);
  }

  public static final @NotNull Icon FileType_swift = load("icons/swift.svg");
}
