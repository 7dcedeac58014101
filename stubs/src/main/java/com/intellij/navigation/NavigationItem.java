// Stand-in for the host platform's NavigationItem: a named, presentable item one can navigate to.
package com.intellij.navigation;

import com.intellij.platform.backend.navigation.NavigationRequest;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.Nullable;

public interface NavigationItem extends Navigatable {
  @Nullable String getName();

  @Nullable ItemPresentation getPresentation();

  default @Nullable NavigationRequest navigationRequest() {
    return null;
  }
}
