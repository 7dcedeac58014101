/*
 * Holds icons as constants, each loaded once when the class is initialised, through the IDE icon
 * manager from SVG resources on this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class AppcodeIcons {
  /**
   * Every constant goes through this method with its resource path, a fixed cache key and a flags
   * value, all passed unchanged to loadRasterizedIcon.
   */
  private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
    //noinspection ConstantConditions
    return IconManager.getInstance().loadRasterizedIcon(path, AppcodeIcons.class.getClassLoader(), cacheKey, flags);
  }

  public static final @NotNull Icon AppCodeProject = load("icons/AppCodeProject.svg", 541079497752997780L, 0);

  public static final @NotNull Icon AppCodeWorkspace = load("icons/AppCodeWorkspace.svg", 4821164568986133107L, 0);

  /**
   * Flags differ per icon: most pass 0, while Application and Location pass 2 and the extension
   * run-configuration icon passes 1.
   */
  public static final @NotNull Icon Application = load("icons/Application.svg", 1325526836488703436L, 2);

  public static final @NotNull Icon Assets = load("icons/Assets.svg", 8793632656326567988L, 0);

  public static final @NotNull Icon CocoaPods = load("icons/CocoaPods.svg", 3886265935604827200L, 0);

  public static final @NotNull Icon ExtensionRunConfiguration = load("icons/extensionRunConfiguration.svg", 1762059516826165220L, 1);

  public static final @NotNull Icon Group = load("icons/Group.svg", 2734445248866631297L, 0);

  public static final @NotNull Icon Library = load("icons/Library.svg", -8668928550176283301L, 0);

  /**
   * Resource paths are used as written, so names such as location.svg and metal.svg must keep
   * their lowercase spelling to match the resource files.
   */
  public static final @NotNull Icon Location = load("icons/location.svg", 7416012494703275764L, 2);

  public static final @NotNull Icon Metal = load("icons/metal.svg", -1531621593046680652L, 0);

  public static final @NotNull Icon Plugin = load("icons/Plugin.svg", 9111237080022645741L, 0);

  public static final @NotNull Icon Target = load("icons/Target.svg", 789965853558848175L, 0);
}
