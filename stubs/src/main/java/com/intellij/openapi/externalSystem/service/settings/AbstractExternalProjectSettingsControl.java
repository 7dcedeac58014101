// Stand-in for the host platform's AbstractExternalProjectSettingsControl: the settings block of one linked project.
package com.intellij.openapi.externalSystem.service.settings;

import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;
import com.intellij.openapi.externalSystem.util.ExternalSystemSettingsControl;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractExternalProjectSettingsControl<S extends ExternalProjectSettings> implements ExternalSystemSettingsControl<S> {
  private final @Nullable Project myProject;
  private final @NotNull S myInitialSettings;

  protected AbstractExternalProjectSettingsControl(@Nullable Project project, @NotNull S initialSettings) {
    myProject = project;
    myInitialSettings = initialSettings;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @NotNull S getInitialSettings() {
    return myInitialSettings;
  }

  @Override
  public void fillUi(@NotNull PaintAwarePanel canvas, int indentLevel) {
    fillExtraControls(canvas, indentLevel);
  }

  protected abstract void fillExtraControls(@NotNull PaintAwarePanel content, int indentLevel);

  @Override
  public void reset() {
    resetExtraSettings(false);
  }

  protected abstract void resetExtraSettings(boolean isDefaultModuleCreation);

  @Override
  public boolean isModified() {
    return isExtraSettingModified();
  }

  protected abstract boolean isExtraSettingModified();

  @Override
  public void apply(@NotNull S settings) {
    settings.setExternalProjectPath(myInitialSettings.getExternalProjectPath());
    applyExtraSettings(settings);
    updateInitialExtraSettings();
  }

  protected abstract void applyExtraSettings(@NotNull S settings);

  @Override
  public abstract boolean validate(@NotNull S settings) throws ConfigurationException;

  @Override
  public void disposeUIResources() {
  }

  @Override
  public void showUi(boolean show) {
  }

  /**
   * The customizer is ignored here; the platform's control uses it to choose which of its own
   * common controls are shown.
   */
  protected AbstractExternalProjectSettingsControl(@Nullable Project project, @NotNull S initialSettings,
                                                   @Nullable ExternalSystemSettingsControlCustomizer controlCustomizer) {
    this(project, initialSettings);
  }

  /** After an apply, what the page shows becomes its new starting point; nothing by default. */
  protected void updateInitialExtraSettings() {
  }
}
