// Stand-in for the host platform's RunConfigurationExtensionsManager: hands a run configuration to the registered extensions that apply to it.
package com.intellij.execution.configuration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class RunConfigurationExtensionsManager<U extends RunConfigurationBase<?>, T extends RunConfigurationExtensionBase<U>> {
  protected final ExtensionPointName<T> extensionPoint;

  public RunConfigurationExtensionsManager(@NotNull ExtensionPointName<T> extensionPoint) {
    this.extensionPoint = extensionPoint;
  }

  protected @NotNull List<T> getApplicableExtensions(@NotNull U configuration) {
    List<T> result = new ArrayList<>();
    for (T extension : extensionPoint.getExtensionList()) {
      if (extension.isApplicableFor(configuration)) result.add(extension);
    }
    return result;
  }

  public void patchCommandLine(@NotNull U configuration, @Nullable RunnerSettings runnerSettings, @NotNull GeneralCommandLine cmdLine,
                               @NotNull String runnerId) throws ExecutionException {
    for (T extension : getApplicableExtensions(configuration)) {
      if (extension.isEnabledFor(configuration, runnerSettings)) extension.patchCommandLine(configuration, runnerSettings, cmdLine, runnerId);
    }
  }

  public void attachExtensionsToProcess(@NotNull U configuration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings) {
    for (T extension : getApplicableExtensions(configuration)) {
      if (extension.isEnabledFor(configuration, runnerSettings)) extension.attachToProcess(configuration, handler, runnerSettings);
    }
  }

  /** Hands each applicable extension enabled for the runner settings to the action. */
  protected void processEnabledExtensions(@NotNull U configuration, @Nullable RunnerSettings runnerSettings,
                                          @NotNull java.util.function.Consumer<? super T> action) {
    for (T extension : getApplicableExtensions(configuration)) {
      if (extension.isEnabledFor(configuration, runnerSettings)) action.accept(extension);
    }
  }

  /** Hands each applicable extension to the action. */
  protected void processApplicableExtensions(@NotNull U configuration, @NotNull java.util.function.Consumer<? super T> action) {
    for (T extension : getApplicableExtensions(configuration)) {
      action.accept(extension);
    }
  }

  /** Adds the settings editors of the applicable extensions to the group. */
  public <V extends U> void appendEditors(@NotNull U configuration, @NotNull com.intellij.openapi.options.SettingsEditorGroup<V> group) {
    for (T each : getApplicableExtensions(configuration)) {
      @SuppressWarnings("unchecked") com.intellij.openapi.options.SettingsEditor<V> editor =
        (com.intellij.openapi.options.SettingsEditor<V>)(com.intellij.openapi.options.SettingsEditor<?>)each.createEditor(configuration);
      if (editor != null) group.addEditor(each.getEditorTitle() == null ? each.getSerializationId() : each.getEditorTitle(), editor);
    }
  }

  /** Lets the applicable (or, when asked, the enabled) extensions check the configuration. */
  public void validateConfiguration(@NotNull U configuration, boolean isExecution) throws Exception {
    for (T each : getApplicableExtensions(configuration)) {
      each.validateConfiguration(configuration, isExecution);
    }
  }

  /** Reads the settings of the applicable extensions from their child elements. */
  public void readExternal(@NotNull U configuration, @NotNull org.jdom.Element parentNode) {
    for (T each : getApplicableExtensions(configuration)) {
      org.jdom.Element child = parentNode.getChild(each.getSerializationId());
      if (child != null) each.readExternal(configuration, child);
    }
  }

  /** Writes the settings of the applicable extensions into child elements of their own. */
  public void writeExternal(@NotNull U configuration, @NotNull org.jdom.Element parentNode) {
    for (T each : getApplicableExtensions(configuration)) {
      org.jdom.Element child = new org.jdom.Element(each.getSerializationId());
      each.writeExternal(configuration, child);
      if (!child.getAttributes().isEmpty() || !child.getChildren().isEmpty()) parentNode.addContent(child);
    }
  }

  /** Lets the applicable extensions set up a new template configuration. */
  public void extendTemplateConfiguration(@NotNull U configuration) {
    for (T each : getApplicableExtensions(configuration)) {
      each.extendTemplateConfiguration(configuration);
    }
  }
}
