/*
 * Loads the plugin's SVG icons once, when this class is initialized, through the platform
 * IconManager, and exposes them as constants for other code to use. Each constant hands its
 * resource path, its own fixed cache key and the same flags value to one shared loader.
 */
package com.intellij.clion.meson.icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the CLion Meson plugin.
 */
public final class ClionMesonIcons
{
    @NotNull
    public final static Icon CustomTarget = load("icons/customTarget.svg", -1623890618, 2);
    @NotNull
    public final static Icon Dependency = load("icons/dependency.svg", -597942790, 2);
    @NotNull
    public final static Icon ExecutableTarget = load("icons/executableTarget.svg", -872122668, 2);
    @NotNull
    public final static Icon LibraryTarget = load("icons/libraryTarget.svg", 47191497, 2);
    @NotNull
    public final static Icon Meson = load("icons/meson.svg", 948501441, 2);
    @NotNull
    public final static Icon MesonRC = load("icons/mesonRC.svg", -300564185, 2);
    @NotNull
    public final static Icon MesonReload = load("icons/mesonReload.svg", 432329471, 2);
    @NotNull
    public final static Icon ModuleTarget = load("icons/moduleTarget.svg", -574635723, 2);
    @NotNull
    public final static Icon OptionCommand = load("icons/optionCommand.svg", 391820670, 2);
    @NotNull
    public final static Icon ToolWindowMeson = load("icons/toolWindowMeson.svg", 819999926, 2);

    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {
        // The path is resolved with this class's own class loader, so the icon files must be
        // packaged in this plugin's resources.
        return IconManager.getInstance().loadRasterizedIcon(path, ClionMesonIcons.class.getClassLoader(), cacheKey, flags);
    }
}
