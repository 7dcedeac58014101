// Stand-in for the host platform's ToolsImpl: one inspection of a profile, which can be switched on and off there.
package com.intellij.codeInspection.ex;

import org.jetbrains.annotations.NotNull;

public class ToolsImpl implements Tools {
  private final InspectionToolWrapper<?, ?> myTool;
  private final InspectionProfileImpl myProfile;

  public ToolsImpl(@NotNull InspectionToolWrapper<?, ?> tool, @NotNull InspectionProfileImpl profile) {
    myTool = tool;
    myProfile = profile;
  }

  @Override
  public @NotNull InspectionToolWrapper<?, ?> getTool() {
    return myTool;
  }

  public boolean isEnabled() {
    return !myProfile.isToolDisabled(myTool.getShortName());
  }

  public void setEnabled(boolean enabled) {
    myProfile.setToolEnabled(myTool.getShortName(), enabled, null);
  }
}
