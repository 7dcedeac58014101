/*
 * Loads the plugin's icons once, at class initialization, through the IDE's IconManager and
 * exposes them as constants; the shared load helper rejects a null path or null result through one
 * error builder.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ClionMakefileIcons {
  @NotNull
  public static final Icon Makefile = load("icons/makefile.svg", 2083156377, 0);
  @NotNull
  public static final Icon MakefileApp = load("icons/makefileApp.svg", -960655382, 0);
  @NotNull
  public static final Icon MakefileLoadChanges = load("icons/makefileLoadChanges.svg", 698118406, 2);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    if (path == null) {
      $$$reportNull$$$0(0);
    }

    // Paths resolve against this class's loader, so the svg files must ship alongside it.
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, ClionMakefileIcons.class.getClassLoader(), cacheKey, flags);
    if (icon == null) {
      $$$reportNull$$$0(1);
    }

    return icon;
  }

  // Case 0: null argument "path"; case 1: null return value of load.
  private static void $$$reportNull$$$0(int index) {
    String format;
    switch (index) {
      case 1:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    int argCount;
    switch (index) {
      case 1:
        argCount = 2;
        break;
      default:
        argCount = 3;
    }

    // Index 1 fills two slots (class, method) for the return message; any other index fills three
    // (parameter, class, method).
    Object[] args = new Object[argCount];
    switch (index) {
      case 1:
        args[0] = "icons/ClionMakefileIcons";
        break;
      default:
        args[0] = "path";
    }

    switch (index) {
      case 1:
        args[1] = "load";
        break;
      default:
        args[1] = "icons/ClionMakefileIcons";
    }

    switch (index) {
      case 1:
        break;
      default:
        args[2] = "load";
    }

    String message = String.format(format, args);

    RuntimeException exception;
    // Null arguments raise IllegalArgumentException, a null result IllegalStateException.
    switch (index) {
      case 1:
        exception = new IllegalStateException(message);
        break;
      default:
        exception = new IllegalArgumentException(message);
    }

    throw exception;
  }
}
