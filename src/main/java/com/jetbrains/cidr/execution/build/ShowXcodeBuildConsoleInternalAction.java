/*
 * Opens an Xcode build console for the project's currently selected build configuration, using the
 * build context supplied by the base action.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildConfigurationManager;

public class ShowXcodeBuildConsoleInternalAction extends ShowBuildConsoleInternalAction {
  public ShowXcodeBuildConsoleInternalAction() {
    super(AppCodeBundle.messagePointer("xcode.action.showBuildConsole"));
  }

  @Override
  protected void createConsole(Project project, CidrBuild.BuildContext contextFactory) {
    final BuildConfiguration config = BuildConfigurationManager.getInstance(project).getSelectedConfiguration();
    // With no configuration selected, no console is created and the action does nothing.
    if (config != null) {
      XcodeBuild.createBuildListenerAndConsole(project, config, contextFactory);
    }
  }
}
