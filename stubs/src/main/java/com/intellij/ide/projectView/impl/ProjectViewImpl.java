// Stand-in for the host platform's ProjectViewImpl: the project view with its display options.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectView;

public class ProjectViewImpl extends ProjectView {
  private boolean myFoldersAlwaysOnTop = true;

  public boolean isFoldersAlwaysOnTop() {
    return myFoldersAlwaysOnTop;
  }

  public void setFoldersAlwaysOnTop(boolean foldersAlwaysOnTop) {
    myFoldersAlwaysOnTop = foldersAlwaysOnTop;
  }
}
