package com.jetbrains.cidr.xcode.model;

/**
 * What one (re)load of project files changed, collected over all the files loaded together.
 */
public class ProjectFilesChanges {
  private boolean myBuildSettingsChanged;

  public boolean areBuildSettingsChanged() {
    return myBuildSettingsChanged;
  }

  public void addBuildSettingsChange(boolean changed) {
    myBuildSettingsChanged |= changed;
  }
}
