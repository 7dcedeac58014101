// Stand-in for the host platform's RunConfigurationExtensionBase: a plug-in's hook into the run configurations of one kind.
package com.intellij.execution.configuration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RunConfigurationExtensionBase<T extends RunConfigurationBase<?>> {
  protected static final com.intellij.openapi.diagnostic.Logger LOG = com.intellij.openapi.diagnostic.Logger.getInstance(RunConfigurationExtensionBase.class);

  public abstract boolean isApplicableFor(@NotNull T configuration);

  public boolean isEnabledFor(@NotNull T applicableConfiguration, @Nullable RunnerSettings runnerSettings) {
    return true;
  }

  protected abstract void patchCommandLine(@NotNull T configuration, @Nullable RunnerSettings runnerSettings,
                                           @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId) throws ExecutionException;

  protected void attachToProcess(@NotNull T configuration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings) {
  }

  /** The name the extension's settings are stored under. */
  protected @NotNull String getSerializationId() {
    return getClass().getName();
  }

  /** The title of the extension's settings tab, null for the serialization id. */
  protected @Nullable String getEditorTitle() {
    return null;
  }

  /** The editor of the extension's settings, none unless it has settings. */
  protected @Nullable <P extends T> com.intellij.openapi.options.SettingsEditor<P> createEditor(@NotNull P configuration) {
    return null;
  }

  protected void validateConfiguration(@NotNull T configuration, boolean isExecution) throws Exception {
  }

  protected void readExternal(@NotNull T configuration, @NotNull org.jdom.Element element) {
  }

  protected void writeExternal(@NotNull T configuration, @NotNull org.jdom.Element element) {
  }

  protected void extendTemplateConfiguration(@NotNull T configuration) {
  }
}
