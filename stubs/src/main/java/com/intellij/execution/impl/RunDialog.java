// Stand-in for the host platform's RunDialog: the dialog editing a run configuration before it runs, its settings editor shown as
// the launcher shows a settings page (the action's inputs left taken in turn); OK applies the editor to the configuration.
package com.intellij.execution.impl;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public final class RunDialog {
  private RunDialog() {
  }

  /** Shows the configuration's settings editor; true when OK closed it, the editor applied to the configuration. */
  public static boolean editConfiguration(@NotNull Project project, @NotNull RunnerAndConfigurationSettings configuration, @NotNull String title,
                                          @Nullable Executor executor) {
    RunConfiguration runConfiguration = configuration.getConfiguration();
    @SuppressWarnings("unchecked") SettingsEditor<RunConfiguration> editor = (SettingsEditor<RunConfiguration>)runConfiguration.getConfigurationEditor();
    List<String> inputs = new ArrayList<>(com.intellij.idea.Launcher.getActionInputs());
    com.intellij.idea.Launcher.getActionInputs().clear();
    return com.intellij.idea.Launcher.showConfigurable(project, new Configurable() {
      @Override
      public String getDisplayName() {
        return title;
      }

      @Override
      public @Nullable JComponent createComponent() {
        return editor.getComponent();
      }

      @Override
      public void reset() {
        editor.resetFrom(runConfiguration);
      }

      /** Whether the editor's settings differ from the configuration's, as they are stored. */
      @Override
      public boolean isModified() {
        try {
          RunConfiguration edited = runConfiguration.clone();
          editor.applyTo(edited);
          return !stored(edited).equals(stored(runConfiguration));
        }
        catch (CloneNotSupportedException | ConfigurationException e) {
          return true;
        }
      }

      @Override
      public void apply() throws ConfigurationException {
        editor.applyTo(runConfiguration);
      }

      @Override
      public void disposeUIResources() {
        editor.dispose();
      }
    }, inputs);
  }

  private static String stored(RunConfiguration configuration) {
    Element element = new Element("configuration");
    configuration.writeExternal(element);
    return JDOMUtil.writeElement(element);
  }
}
