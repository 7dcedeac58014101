/*
 * Base for run configuration types that each register one factory. That factory builds template
 * configurations through the subclass and passes them to the extension manager. Which Xcode
 * targets a type can run is decided by selectTargets, which filters every target from the
 * project's XcodeMetaData. isCompatibleWith(PBXTarget) checks whether a target is in that filtered
 * list. getConfigurationTypes collects the registered configuration types that belong to this
 * class.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppCodeRunConfigurationType extends ConfigurationTypeBase {
    protected AppCodeRunConfigurationType(@NotNull @NonNls String id,
                                          @NotNull @NonNls String defaultFactoryId,
                                          @NotNull @Nls String name,
                                          @NotNull @Nls String description,
                                          @NotNull NotNullFactory<Icon> icon) {
        super(id,
                name,
                description,
                NotNullLazyValue.createValue(icon));

        // This is the only factory added here, and getFactory depends on it being at index 0.
        addFactory(new ConfigurationFactory(this) {
            @NotNull
            @Override
            public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
                final AppCodeRunConfiguration result = AppCodeRunConfigurationType.this.createRunConfiguration(project, this);
                // The new template is passed to the extension manager's
                // extendTemplateConfiguration before it is returned.
                AppCodeRunConfigurationExtensionManager.Companion.getInstance().extendTemplateConfiguration(result);
                return result;
            }

            @Override
            public boolean isEditableInDumbMode() {
                // Defers to the outer type, so a subclass controls dumb-mode editing by overriding
                // isEditableInDumbMode, which returns false by default.
                return AppCodeRunConfigurationType.this.isEditableInDumbMode();
            }

            @NotNull
            @Override
            @NonNls
            public String getId() {
                // The factory id comes from the constructor argument, not from the type id.
                return defaultFactoryId;
            }
        });
    }

    protected boolean isEditableInDumbMode() {
        return false;
    }

    @NotNull
    protected abstract AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory);

    public abstract SettingsEditor<? extends AppCodeRunConfiguration> createEditor(@NotNull Project project);

    public boolean isCompatibleWith(@Nullable PBXTarget target) {
        // A null target gives false. Otherwise the whole filtered target list of the target's
        // project is rebuilt on every call and then searched.
        return target != null && getTargets(target.getFile().getProject()).contains(target);
    }

    @NotNull
    public List<PBXTarget> getTargets(@NotNull Project project) {
        // Fetches the targets with a null argument and leaves the filtering to the subclass.
        return selectTargets(XcodeMetaData.getInstance(project).getTargets(null));
    }

    @NotNull
    protected abstract List<PBXTarget> selectTargets(@NotNull List<PBXTarget> targets);

    /**
     * By default every destination is accepted; subclasses override this to restrict destinations.
     */
    public boolean isCompatibleWith(@NotNull BuildDestination each) {
        return true;
    }

    @NotNull
    public AppCodeBuildConfigurationHelper getHelper(@NotNull Project project) {
        // Builds a new helper on every call; nothing is cached.
        return new AppCodeBuildConfigurationHelper(this, project);
    }

    public ConfigurationFactory getFactory() {
        return getConfigurationFactories()[0];
    }

    @NotNull
    public static List<AppCodeRunConfigurationType> getConfigurationTypes() {
        // mapNotNull drops every extension that is not an instance of this class, because the
        // lambda maps those to null.
        return ContainerUtil.mapNotNull(CONFIGURATION_TYPE_EP.getExtensionList(),
                type -> type instanceof AppCodeRunConfigurationType ? (AppCodeRunConfigurationType) type : null);
    }
}
