// Stand-in for the host platform's InspectionToolWrapper: an inspection of a profile with the short name it is known by.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfileEntry;
import org.jetbrains.annotations.NotNull;

public class InspectionToolWrapper<T extends InspectionProfileEntry, E> {
  private final T myTool;

  public InspectionToolWrapper(@NotNull T tool) {
    myTool = tool;
  }

  public @NotNull T getTool() {
    return myTool;
  }

  public @NotNull String getShortName() {
    return InspectionProfileEntry.getShortName(myTool.getClass().getSimpleName());
  }

  public @NotNull String getID() {
    return getShortName();
  }

  /** The display name the inspection gives itself. */
  public @NotNull String getDisplayName() {
    return myTool instanceof com.intellij.codeInspection.LocalInspectionTool ? ((com.intellij.codeInspection.LocalInspectionTool)myTool).getDisplayName() : getShortName();
  }
}
