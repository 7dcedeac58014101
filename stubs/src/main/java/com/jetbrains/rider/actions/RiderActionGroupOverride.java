// Stand-in for the host's rider RiderActionGroupOverride: an action group that takes the place of the backend group with this id.
package com.jetbrains.rider.actions;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import org.jetbrains.annotations.NotNull;

public class RiderActionGroupOverride extends DefaultActionGroup {
  private final String myBackendGroupId;

  public RiderActionGroupOverride(@NotNull String backendGroupId, @NotNull String text, boolean popup) {
    super(text, popup);
    myBackendGroupId = backendGroupId;
  }

  public @NotNull String getBackendGroupId() {
    return myBackendGroupId;
  }
}
