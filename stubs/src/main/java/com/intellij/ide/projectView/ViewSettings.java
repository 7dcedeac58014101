// Stand-in for the host platform's ViewSettings: the display options of the project view.
package com.intellij.ide.projectView;

public interface ViewSettings {
  ViewSettings DEFAULT = new ViewSettings() {
  };

  default boolean isShowMembers() {
    return false;
  }

  default boolean isFlattenPackages() {
    return false;
  }
}
