/*
 * Defines the base for extensions that hook into running these run configurations. Each hook does
 * nothing by default, so a subclass overrides only the hooks it needs. Implementations register
 * under the id held in EP_NAME. The inherited three-argument command-line hook is made final and
 * empty, so command-line changes go through the two-argument patchCommandLine instead.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.RunConfigurationExtensionBase;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppCodeRunConfigurationExtension extends RunConfigurationExtensionBase<AppCodeRunConfiguration> {
    protected static final ExtensionPointName<AppCodeRunConfigurationExtension> EP_NAME =
            new ExtensionPointName<AppCodeRunConfigurationExtension>("appcode.runConfigurationExtension");

    /**
     * Hook for adding extra console actions for a launched product. Implementations append to
     * actions, which accepts a list of any supertype of AnAction. By default nothing is added.
     */
    public void createAdditionalActions(@NotNull AppCodeRunConfiguration configuration,
                                        @NotNull File product,
                                        @NotNull ExecutionEnvironment environment,
                                        @NotNull BuildConfiguration buildConfiguration,
                                        @NotNull ExecutionConsole console,
                                        @NotNull ProcessHandler processHandler,
                                        @NotNull List<? super AnAction> actions) throws ExecutionException
    {
    }

    /**
     * Receives the main executable of the build so that an implementation can add to the
     * application bundle. It may abort the launch by throwing ExecutionException. By default it
     * does nothing.
     */
    public void installIntoApplicationBundle(@NotNull AppCodeRunConfiguration configuration,
                                             @NotNull ExecutionEnvironment environment,
                                             @NotNull BuildConfiguration buildConfiguration,
                                             @NotNull File mainExecutable) throws ExecutionException
    {
    }

    public void patchCommandLine(@NotNull ExecutionEnvironment environment, @NotNull GeneralCommandLine commandLine) {
    }

    /**
     * Lets an extension carry its own per-configuration data over when one configuration is copied
     * into another. By default nothing is copied.
     */
    public void copyConfiguration(@NotNull AppCodeRunConfiguration from, @NotNull AppCodeRunConfiguration to) {
    }

    /**
     * Final and empty so that subclasses cannot override the inherited variant; command-line
     * patching has to use the environment-based overload above.
     */
    @Deprecated
    @Override
    protected final void patchCommandLine(@NotNull AppCodeRunConfiguration configuration, @Nullable RunnerSettings runnerSettings, @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId) {
    }
}
