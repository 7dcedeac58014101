// Stand-in for the host platform's CreateAction: adds and selects the run configuration a registered producer makes from the context.
package com.intellij.execution.actions;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Always adds and selects a new configuration from the first producer that makes one, unlike the
 * platform's action, which can reuse a matching existing configuration or open the configuration
 * editor.
 */
public class CreateAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    ConfigurationContext context = ConfigurationContext.getFromContext(e.getDataContext(), e.getPlace());
    if (context.getLocation() == null) return;
    for (RunConfigurationProducer<?> producer : RunConfigurationProducer.EP_NAME.getExtensionList()) {
      RunConfiguration configuration = producer.createConfigurationFromContext(context);
      if (configuration == null) continue;
      RunManager runManager = RunManager.getInstance(context.getLocation().getProject());
      RunnerAndConfigurationSettings settings = runManager.createConfiguration(configuration, producer.getConfigurationFactory());
      runManager.setUniqueNameIfNeeded(settings);
      runManager.addConfiguration(settings);
      runManager.setSelectedConfiguration(settings);
      return;
    }
  }
}
