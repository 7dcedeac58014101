/*
 * Holds CMake icon constants for actions, targets, functions and variables. Each one is loaded
 * through IconManager with this class's class loader, using both a main SVG path and an
 * icons/expui path.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CMakeIcons {
  public static final @NotNull Icon AddExecutable = load("icons/addExecutable.svg", "icons/expui/addExecutable.svg", 222300248, 0);

  public static final @NotNull Icon AddLibrary = load("icons/addLibrary.svg", "icons/expui/addLibrary.svg", -320998217, 0);

  public static final @NotNull Icon AddTest = load("icons/addTest.svg", "icons/expui/addTest.svg", 1722992367, 0);

  public static final @NotNull Icon CMake = load("icons/CMake.svg", "icons/expui/CMake.svg", 599138077, 0);

  public static final @NotNull Icon CMake_Function = load("icons/CMake_Function.svg", "icons/expui/CMakeFunction.svg", -643280611, 0);

  public static final @NotNull Icon CMake_Macro = load("icons/CMake_Macro.svg", "icons/expui/CMakeMacro.svg", -1157789235, 1);

  public static final @NotNull Icon CMakeDebug = load("icons/CMakeDebug.svg", "icons/expui/CMakeDebug.svg", -242869465, 0);

  public static final @NotNull Icon Cuda = load("icons/cuda.svg", "icons/expui/cuda.svg", 1309662905, 0);

  public static final @NotNull Icon Variables = load("icons/variables.svg", "icons/expui/variables.svg", -264871260, 0);

  /**
   * The only loader here, since every constant in this class supplies an icons/expui path. The
   * cache key and flags are forwarded unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, @NotNull String expUIPath, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, expUIPath, CMakeIcons.class.getClassLoader(), cacheKey, flags);
  }
}
