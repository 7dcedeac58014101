/*
 * Provides the IDE settings page that edits the OpenOCD and STM32CubeMX paths held in the
 * application-level EmbeddedSettingsState component. Per-OS default paths are set once when the
 * class loads, and a pooled task then looks for openocd on PATH. getPathOcdLocation waits briefly
 * for that task. The IDE builds the panel with createComponent; reset, isModified and apply then
 * move trimmed text between panel and state, and disposeUIResources drops the panel, so those
 * calls need createComponent to have run first.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SystemProperties;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.EmbeddedSettingsPanel;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmbeddedSettingsConfigurable implements SearchableConfigurable {

    protected static String DEFAULT_OPENOCD_LOCATION;
    protected static String DEFAULT_STM32CUBEMX_LOCATION;

    static {
        // Runs before the PATH_OPENOCD_LOCATION initializer, so the default exists before the
        // search task can read it.
        if (SystemInfo.isWindows) {
            // todo: find right locations for windows
            DEFAULT_STM32CUBEMX_LOCATION = "C:\\Program Files\\STMicroelectronics\\STM32Cube\\STM32CubeMX\\STM32CubeMX.exe";
            DEFAULT_OPENOCD_LOCATION = SystemProperties.getUserHome();
        } else if (SystemInfo.isMac) {
            DEFAULT_STM32CUBEMX_LOCATION =
                "/Applications/STMicroelectronics/STM32CubeMX.app/Contents/Resources/STM32CubeMX";
            DEFAULT_OPENOCD_LOCATION = SystemProperties.getUserHome();
        } else {
            DEFAULT_OPENOCD_LOCATION = "/usr/bin/openocd";
            // todo: find official location of Linux .jar bundle
            DEFAULT_STM32CUBEMX_LOCATION = SystemProperties.getUserHome();
        }
    }

    public static @NotNull String getPathOcdLocation() {
        try {
            // Waits at most OOC_FILE_SEARCH_TIMEOUT_IN_MS for the PATH search; the result may
            // itself be the default when nothing was found.
            return PATH_OPENOCD_LOCATION.get(OOC_FILE_SEARCH_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS);
        } catch (final Throwable ignored) {
            // Timeout, interruption or a failed search all fall back to the per-OS default.
            return DEFAULT_OPENOCD_LOCATION;
        }
    }

    private static final long OOC_FILE_SEARCH_TIMEOUT_IN_MS = 300;

    // openocd is looked up in PATH on a pooled thread, falling back to the default location
    protected static final @NotNull Future<String> PATH_OPENOCD_LOCATION = ApplicationManager.getApplication()
        .executeOnPooledThread(() -> findExecutableInPath("openocd", DEFAULT_OPENOCD_LOCATION));

    private EmbeddedSettingsPanel panel = null;

    @Override
    public @NotNull String getId() {
        return "com.jetbrains.cidr.embedded.config";
    }

    @Override
    public @Nls @NotNull String getDisplayName() {
        return "Embedded Development";
    }

    @Override
    public boolean isModified() {
        EmbeddedSettingsState state = getState();

        // With no state component registered, the page always reports changes, and the panel is
        // never read.
        if (state == null) {
            return true;
        }

        // Whitespace is ignored on both sides, so " /usr/bin/openocd " against a stored
        // "/usr/bin/openocd" counts as unchanged.
        return !StringUtil.equalsTrimWhitespaces(panel.getOpenOcdLocation().getText(), state.openOcdLocation)
            || !StringUtil.equalsTrimWhitespaces(panel.getStm32CubeMXLocation().getText().trim(), state.stm32CubeMXLocation);
    }

    private static EmbeddedSettingsState getState() {
        return ApplicationManager.getApplication().getComponent(EmbeddedSettingsState.class);
    }

    @Override
    public void apply() {
        EmbeddedSettingsState state = getState();

        // Without a state component the edits are silently discarded.
        if (state != null) {
            state.openOcdLocation = panel.getOpenOcdLocation().getText().trim();
            state.stm32CubeMXLocation = panel.getStm32CubeMXLocation().getText().trim();
        }
    }

    @Override
    public void disposeUIResources() {
        // Later calls that read the panel need a fresh createComponent.
        panel = null;
    }

    @Override
    public @Nullable JComponent createComponent() {
        panel = new EmbeddedSettingsPanel();
        return panel;
    }

    @Override
    public void reset() {
        // Unlike isModified and apply, a missing state component here throws NullPointerException.
        EmbeddedSettingsState state =
            Objects.requireNonNull(ApplicationManager.getApplication().getComponent(EmbeddedSettingsState.class));

        panel.getOpenOcdLocation().setText(state.openOcdLocation);
        panel.getStm32CubeMXLocation().setText(state.stm32CubeMXLocation);
    }

    /**
     * A non-null default guarantees a non-null result.
     */
    @Contract("_, !null -> !null")
    private static @Nullable String findExecutableInPath(@NotNull String name, String defaultPath) {
        if (SystemInfo.isWindows) {
            // On Windows the library lookup receives the default and handles the not-found case
            // itself.
            return PathEnvironmentVariableUtil.findExecutableInWindowsPath(name, defaultPath);
        }

        final File file = PathEnvironmentVariableUtil.findInPath(name);
        // Elsewhere, an executable missing from PATH yields the given default.
        return file == null ? defaultPath : file.getAbsolutePath();
    }

    @Override
    public @Nullable String getHelpTopic() {
        return "settings.embeddedtools";
    }
}
