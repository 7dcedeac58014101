// Stand-in for the host platform's RunConfigurationsComboBoxAction: the toolbar's run configuration chooser.
package com.intellij.execution.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class RunConfigurationsComboBoxAction extends AnAction {
}
