/*
 * Defines the extension point and the overridable hooks through which plugins take part in running
 * CIDR configurations. The hooks decide whether an extension applies, change the command line and
 * the command line state, and receive the process handler. Unlike the base class's own command
 * line hook, these hooks also get the CidrToolEnvironment, a runner id and a
 * ConfigurationExtensionContext.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.RunConfigurationExtensionBase;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import java.io.File;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for plugins that extend CIDR run configurations; every hook has an empty default, so
 * subclasses override only what they need. CidrRunConfigurationExtensionsManager calls them.
 */
public abstract class CidrRunConfigurationExtensionBase extends RunConfigurationExtensionBase<CidrRunConfiguration<?, ?>> {
    /**
     * Implementations are registered under this extension point name and looked up through it.
     */
    public static final ExtensionPointName<CidrRunConfigurationExtensionBase> EP_NAME =
            new ExtensionPointName<CidrRunConfigurationExtensionBase>("cidr.runConfigurationExtension");

    /**
     * By default this ignores the tool environment and defers to the base class's two-argument
     * check. Override it to decide by the toolchain as well.
     */
    public boolean isEnabledFor(@NotNull CidrRunConfiguration applicableConfiguration,
                                @NotNull CidrToolEnvironment environment,
                                @Nullable RunnerSettings runnerSettings) {
        return isEnabledFor(applicableConfiguration, runnerSettings);
    }

    /**
     * Runs with the GeneralCommandLine before the program starts, so an override can change it. It
     * may throw ExecutionException, as declared.
     */
    public void patchCommandLine(@NotNull CidrRunConfiguration configuration,
                                 @Nullable RunnerSettings runnerSettings,
                                 @NotNull CidrToolEnvironment environment,
                                 @NotNull GeneralCommandLine cmdLine,
                                 @NotNull String runnerId,
                                 @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    }

    /**
     * Gets the CommandLineState together with the project's base directory. That directory may be
     * null, so overrides must allow for its absence.
     */
    public void patchCommandLineState(@NotNull CidrRunConfiguration configuration,
                                      @Nullable RunnerSettings runnerSettings,
                                      @NotNull CidrToolEnvironment environment,
                                      @Nullable File projectBaseDir,
                                      @NotNull CommandLineState state,
                                      @NotNull String runnerId,
                                      @NotNull ConfigurationExtensionContext context) {
    }

    /**
     * Gets the ProcessHandler of the run along with the same environment, runner id and context
     * the other hooks receive.
     */
    public void attachToProcess(@NotNull CidrRunConfiguration configuration,
                                @NotNull ProcessHandler handler,
                                @NotNull CidrToolEnvironment environment,
                                @Nullable RunnerSettings runnerSettings,
                                @NotNull String runnerId,
                                @NotNull ConfigurationExtensionContext context) {
    }

    /**
     * Final and empty so the base-class command line hook never runs here; subclasses use the
     * overload with the tool environment and context.
     */
    @Deprecated
    @Override
    protected final void patchCommandLine(@NotNull CidrRunConfiguration<?, ?> configuration, @Nullable RunnerSettings runnerSettings, @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId) {
    }
}
