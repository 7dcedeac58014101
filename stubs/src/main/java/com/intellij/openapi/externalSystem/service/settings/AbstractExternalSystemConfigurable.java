// Stand-in for the host platform's AbstractExternalSystemConfigurable: the settings page of one external system,
// with a block for the system settings and one for each linked project.
package com.intellij.openapi.externalSystem.service.settings;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.externalSystem.util.ExternalSystemSettingsControl;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExternalSystemConfigurable<
  ProjectSettings extends ExternalProjectSettings,
  L extends ExternalSystemSettingsListener<ProjectSettings>,
  SystemSettings extends AbstractExternalSystemSettings<SystemSettings, ProjectSettings, L>> implements SearchableConfigurable {

  private final @NotNull Project myProject;
  private final @NotNull ProjectSystemId myExternalSystemId;
  private final List<ExternalSystemSettingsControl<ProjectSettings>> myProjectSettingsControls = new ArrayList<>();
  private final List<ProjectSettings> myProjectSettings = new ArrayList<>();
  private @Nullable ExternalSystemSettingsControl<SystemSettings> mySystemSettingsControl;
  private @Nullable PaintAwarePanel myComponent;

  protected AbstractExternalSystemConfigurable(@NotNull Project project, @NotNull ProjectSystemId externalSystemId) {
    myProject = project;
    myExternalSystemId = externalSystemId;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public String getDisplayName() {
    return myExternalSystemId.getReadableName();
  }

  @SuppressWarnings("unchecked")
  private @NotNull SystemSettings getSettings() {
    return (SystemSettings)ExternalSystemApiUtil.getSettings(myProject, myExternalSystemId);
  }

  @Override
  public @Nullable JComponent createComponent() {
    // The blocks of all linked projects are filled into one panel here; the platform's page lists
    // the linked projects and shows the block of the one selected.
    if (myComponent == null) {
      myComponent = new PaintAwarePanel();
      SystemSettings settings = getSettings();
      mySystemSettingsControl = createSystemSettingsControl(settings);
      if (mySystemSettingsControl != null) mySystemSettingsControl.fillUi(myComponent, 1);
      for (ProjectSettings projectSettings : settings.getLinkedProjectsSettings()) {
        ExternalSystemSettingsControl<ProjectSettings> control = createProjectSettingsControl(projectSettings);
        control.fillUi(myComponent, 1);
        myProjectSettingsControls.add(control);
        myProjectSettings.add(projectSettings);
      }
    }
    return myComponent;
  }

  protected abstract @NotNull ExternalSystemSettingsControl<ProjectSettings> createProjectSettingsControl(@NotNull ProjectSettings settings);

  protected abstract @Nullable ExternalSystemSettingsControl<SystemSettings> createSystemSettingsControl(@NotNull SystemSettings settings);

  protected abstract @NotNull ProjectSettings newProjectSettings();

  @Override
  public boolean isModified() {
    if (mySystemSettingsControl != null && mySystemSettingsControl.isModified()) return true;
    for (ExternalSystemSettingsControl<ProjectSettings> control : myProjectSettingsControls) {
      if (control.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    // Controls apply into the settings objects they were made for, and the list of linked projects
    // is never set; the platform's page applies into fresh objects from newProjectSettings and
    // sets them as the linked projects.
    SystemSettings settings = getSettings();
    if (mySystemSettingsControl != null && mySystemSettingsControl.validate(settings)) mySystemSettingsControl.apply(settings);
    for (int i = 0; i < myProjectSettingsControls.size(); i++) {
      ExternalSystemSettingsControl<ProjectSettings> control = myProjectSettingsControls.get(i);
      ProjectSettings projectSettings = myProjectSettings.get(i);
      if (control.validate(projectSettings)) control.apply(projectSettings);
    }
  }

  @Override
  public void reset() {
    if (mySystemSettingsControl != null) mySystemSettingsControl.reset();
    for (ExternalSystemSettingsControl<ProjectSettings> control : myProjectSettingsControls) control.reset();
  }

  @Override
  public void disposeUIResources() {
    if (mySystemSettingsControl != null) mySystemSettingsControl.disposeUIResources();
    for (ExternalSystemSettingsControl<ProjectSettings> control : myProjectSettingsControls) control.disposeUIResources();
    myProjectSettingsControls.clear();
    myProjectSettings.clear();
    mySystemSettingsControl = null;
    myComponent = null;
  }
}
