/*
 * Loads one icon once, at class initialization, through the IDE's IconManager, and throws a
 * descriptive exception if a path argument or the loaded icon is null.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrGoogleIcons {

  @NotNull
  public static final Icon GoogleTest = load("icons/GoogleTest.svg", "icons/expui/googleTest.svg", -970248984, 0);


  @NotNull
  private static Icon load(@NotNull String path, @NotNull String expUIPath, int cacheKey, int flags) {
    if (path == null) {
      reportNull(0);
    }
    if (expUIPath == null) {
      reportNull(1);
    }
    // Using this class's own class loader makes both paths resolve against resources packaged with
    // it.
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CidrGoogleIcons.class.getClassLoader(), cacheKey, flags);
    if (icon == null) {
      reportNull(2);
    }
    return icon;
  }

  // index 0 and 1 are null arguments of load, index 2 is a null return value of load
  private static void reportNull(int index) {
    // Index 2 picks the return-value message, which has two placeholders; indexes 0 and 1 use
    // three.
    String format = index == 2
        ? "@NotNull method %s.%s must not return null"
        : "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    Object[] args = new Object[index == 2 ? 2 : 3];
    switch (index) {
      case 1: {
        args[0] = "expUIPath";
        break;
      }
      case 2: {
        args[0] = "icons/CidrGoogleIcons";
        break;
      }
      default: {
        args[0] = "path";
      }
    }
    // Example: index 1 fills args with "expUIPath", "icons/CidrGoogleIcons", "load", giving the
    // parameter, class and method.
    switch (index) {
      default: {
        args[1] = "icons/CidrGoogleIcons";
        break;
      }
      case 2: {
        args[1] = "load";
      }
    }
    switch (index) {
      case 2: {
        break;
      }
      default: {
        args[2] = "load";
      }
    }
    String message = String.format(format, args);
    // A null return throws IllegalStateException; a null argument falls through to
    // IllegalArgumentException.
    switch (index) {
      case 2: {
        throw new IllegalStateException(message);
      }
    }
    throw new IllegalArgumentException(message);
  }
}
