/*
 * Dispatches run-configuration extension hooks for C/C++ run configurations. Patching the
 * command-line state, patching the command line and attaching to a started process each go through
 * the same path: getEnabledExtensions keeps the applicable extensions whose isEnabledFor accepts
 * the configuration, environment and runner settings, and then each survivor's matching hook runs
 * in list order. The inherited overloads without an environment and context only log an error, so
 * callers must use the overloads that take those arguments.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.RunConfigurationExtensionsManager;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrRunConfigurationExtensionsManager extends RunConfigurationExtensionsManager<CidrRunConfiguration<?, ?>, CidrRunConfigurationExtensionBase> {
  private static final Logger LOG = Logger.getInstance(CidrRunConfigurationExtensionsManager.class);

  public CidrRunConfigurationExtensionsManager() {
    super(CidrRunConfigurationExtensionBase.EP_NAME);
  }

  public static CidrRunConfigurationExtensionsManager getInstance() {
    // The instance is looked up from the service container on every call and is not cached here.
    return (CidrRunConfigurationExtensionsManager)ServiceManager.getService(CidrRunConfigurationExtensionsManager.class);
  }

  public void patchCommandLineState(@NotNull CidrRunConfiguration configuration, @Nullable RunnerSettings runnerSettings, @NotNull CidrToolEnvironment environment, @Nullable File projectBaseDir, @NotNull CommandLineState state, @NotNull String runnerId, @NotNull ConfigurationExtensionContext context) {
    // The enabled list is rebuilt on every hook call, so an extension's isEnabledFor is evaluated
    // again each time.
    Iterator iterator = this.getEnabledExtensions(configuration, environment, runnerSettings).iterator();

    while(iterator.hasNext()) {
      CidrRunConfigurationExtensionBase extension = (CidrRunConfigurationExtensionBase)iterator.next();
      // Every extension receives the same CommandLineState object, so an extension sees any
      // changes made by the extensions before it.
      extension.patchCommandLineState(configuration, runnerSettings, environment, projectBaseDir, state, runnerId, context);
    }

  }

  @Override
  @Deprecated
  public final void patchCommandLine(@NotNull CidrRunConfiguration configuration, RunnerSettings runnerSettings, @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId) {
    // The command line is left untouched, and the error is reported through the logger instead of
    // being thrown.
    LOG.error("This method is deprecated. Use another signature instead.");
  }

  public void patchCommandLine(@NotNull CidrRunConfiguration configuration, @Nullable RunnerSettings runnerSettings, @NotNull CidrToolEnvironment environment, @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId, @NotNull ConfigurationExtensionContext context) throws ExecutionException {
    Iterator iterator = this.getEnabledExtensions(configuration, environment, runnerSettings).iterator();

    while(iterator.hasNext()) {
      CidrRunConfigurationExtensionBase extension = (CidrRunConfigurationExtensionBase)iterator.next();
      // If one extension throws ExecutionException, the loop ends and the remaining extensions are
      // not applied.
      extension.patchCommandLine(configuration, runnerSettings, environment, cmdLine, runnerId, context);
    }

  }

  @Override
  @Deprecated
  public void attachExtensionsToProcess(@NotNull CidrRunConfiguration configuration, @NotNull ProcessHandler handler, RunnerSettings runnerSettings) {
    // No extension is attached on this path, and only the error is logged.
    LOG.error("This method is deprecated. Use another signature instead.");
  }

  public void attachExtensionsToProcess(@NotNull CidrRunConfiguration configuration, @NotNull ProcessHandler handler, @NotNull CidrToolEnvironment environment, @Nullable RunnerSettings runnerSettings, @NotNull String runnerId, @NotNull ConfigurationExtensionContext context) {
    Iterator iterator = this.getEnabledExtensions(configuration, environment, runnerSettings).iterator();

    while(iterator.hasNext()) {
      CidrRunConfigurationExtensionBase extension = (CidrRunConfigurationExtensionBase)iterator.next();
      // Each enabled extension may attach its own behaviour to the same process handler, in list
      // order.
      extension.attachToProcess(configuration, handler, environment, runnerSettings, runnerId, context);
    }

  }

  @NotNull
  private List<CidrRunConfigurationExtensionBase> getEnabledExtensions(@NotNull CidrRunConfiguration configuration, @NotNull CidrToolEnvironment environment, @Nullable RunnerSettings runnerSettings) {
    List<CidrRunConfigurationExtensionBase> extensions = new SmartList<>();
    Iterator iterator = this.getApplicableExtensions(configuration).iterator();

    while(iterator.hasNext()) {
      CidrRunConfigurationExtensionBase extension = (CidrRunConfigurationExtensionBase)iterator.next();
      if (extension.isEnabledFor(configuration, environment, runnerSettings)) {
        extensions.add(extension);
      }
    }

    // The list is wrapped so that callers cannot add or remove extensions from it.
    return Collections.unmodifiableList(extensions);
  }
}
