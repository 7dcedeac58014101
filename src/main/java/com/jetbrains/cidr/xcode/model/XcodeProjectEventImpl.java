/*
 * Holds the five change flags of one Xcode project event: the constructor fixes them, each getter
 * returns one as given, and toString lists them all. Every field is final, so instances such as
 * the interface's shared constants never change after construction.
 */
package com.jetbrains.cidr.xcode.model;

/**
 * An Xcode project event with its change flags.
 */
public final class XcodeProjectEventImpl implements XcodeProjectEvent {
  private final boolean myProjectsChanged;
  private final boolean myTargetsChanged;
  private final boolean myReferencesChanged;
  private final boolean myBuildFilesChanged;
  private final boolean myBuildSettingsChanged;

  /**
   * Arguments follow the order of the interface getters (projects, targets, references, build
   * files, build settings); for example, (false, false, true, false, false) marks only references.
   */
  public XcodeProjectEventImpl(boolean projectsChanged,
                               boolean targetsChanged,
                               boolean referencesChanged,
                               boolean buildFilesChanged,
                               boolean buildSettingsChanged) {
    myProjectsChanged = projectsChanged;
    myTargetsChanged = targetsChanged;
    myReferencesChanged = referencesChanged;
    myBuildFilesChanged = buildFilesChanged;
    myBuildSettingsChanged = buildSettingsChanged;
  }

  @Override
  public boolean getProjectsChanged() {
    return myProjectsChanged;
  }

  @Override
  public boolean getTargetsChanged() {
    return myTargetsChanged;
  }

  @Override
  public boolean getReferencesChanged() {
    return myReferencesChanged;
  }

  @Override
  public boolean getBuildFilesChanged() {
    return myBuildFilesChanged;
  }

  @Override
  public boolean getBuildSettingsChanged() {
    return myBuildSettingsChanged;
  }

  @Override
  public String toString() {
    // Prints every flag by name, for example XcodeProjectEvent{projects=false, targets=false,
    // references=true, buildFiles=false, buildSettings=false}.
    return "XcodeProjectEvent{projects=" + myProjectsChanged + ", targets=" + myTargetsChanged + ", references=" + myReferencesChanged +
           ", buildFiles=" + myBuildFilesChanged + ", buildSettings=" + myBuildSettingsChanged + "}";
  }
}
