// Stand-in for the host platform's EditorSettings: the view options of one editor.
package com.intellij.openapi.editor;

public class EditorSettings {
  private boolean myUseSoftWraps;

  public boolean isUseSoftWraps() {
    return myUseSoftWraps;
  }

  public void setUseSoftWraps(boolean useSoftWraps) {
    myUseSoftWraps = useSoftWraps;
  }
}
