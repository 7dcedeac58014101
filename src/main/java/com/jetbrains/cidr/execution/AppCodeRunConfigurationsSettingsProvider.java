/*
 * Adds one checkbox to the run configurations settings page that edits the
 * STOP_RUNNING_SESSION_AUTOMATICALLY flag in the application-wide settings. createComponent has to
 * run before isModified, apply or reset, because those methods read the checkbox it creates.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunConfigurationsSettings;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.jetbrains.cidr.AppCodeBundle;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class AppCodeRunConfigurationsSettingsProvider implements RunConfigurationsSettings {
    @Override
    public @NotNull UnnamedConfigurable createConfigurable() {
        return new MyConfigurable(AppCodeRunConfigurationsSettings.getInstance());
    }

    private static class MyConfigurable implements UnnamedConfigurable {
        private @NotNull
        final AppCodeRunConfigurationsSettings mySettings;
        /**
         * Stays null until createComponent runs, which creates a new checkbox on each call.
         */
        private JCheckBox myStopRunningSessionCheckBox;

        MyConfigurable(@NotNull AppCodeRunConfigurationsSettings settings) {
            mySettings = settings;
        }

        @Override
        public JComponent createComponent() {
            final JPanel res = new JPanel(new BorderLayout());
            // The label text comes from the bundle key, not from a literal string.
            myStopRunningSessionCheckBox = new JCheckBox(AppCodeBundle.message("run.simulatorAlreadyRunning.stopExisting.checkbox"));
            res.add(myStopRunningSessionCheckBox);
            return res;
        }

        @Override
        public boolean isModified() {
            // Reports a change only when the checkbox state differs from the stored flag.
            return myStopRunningSessionCheckBox.isSelected() != mySettings.STOP_RUNNING_SESSION_AUTOMATICALLY;
        }

        @Override
        public void apply() {
            // Writes straight into the shared settings instance, so the value is saved through
            // that component's state.
            mySettings.STOP_RUNNING_SESSION_AUTOMATICALLY = myStopRunningSessionCheckBox.isSelected();
        }

        @Override
        public void reset() {
            // Sets the checkbox back to the stored value and discards any unsaved edit.
            myStopRunningSessionCheckBox.setSelected(mySettings.STOP_RUNNING_SESSION_AUTOMATICALLY);
        }

        @Override
        public void disposeUIResources() {
        }
    }
}
