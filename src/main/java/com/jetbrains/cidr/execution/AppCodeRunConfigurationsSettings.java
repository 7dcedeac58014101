/*
 * Application-level persistent settings, stored as OCRunConfigurationsSettings in other.xml. The
 * component is its own state object, so its public field is what gets saved and loaded.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(
        name = "OCRunConfigurationsSettings",
        storages = @Storage("other.xml")
)
public class AppCodeRunConfigurationsSettings implements PersistentStateComponent<AppCodeRunConfigurationsSettings> {
    public static @NotNull AppCodeRunConfigurationsSettings getInstance() {
        return ApplicationManager.getApplication().getService(AppCodeRunConfigurationsSettings.class);
    }
    /**
     * Public and non-final so the XML serializer can read and write it. It defaults to false and
     * is edited through the settings provider's checkbox.
     */
    public boolean STOP_RUNNING_SESSION_AUTOMATICALLY = false;

    @Override
    public AppCodeRunConfigurationsSettings getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull AppCodeRunConfigurationsSettings state) {
        // Copies the loaded values into this instance instead of replacing it, so references
        // obtained from getInstance stay current.
        XmlSerializerUtil.copyBean(state, this);
    }
}
