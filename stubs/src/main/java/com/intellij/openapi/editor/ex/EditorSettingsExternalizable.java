// Stand-in for the host platform's EditorSettingsExternalizable: the application-wide editor settings.
package com.intellij.openapi.editor.ex;

import org.jetbrains.annotations.NotNull;

public class EditorSettingsExternalizable {
  private static final EditorSettingsExternalizable INSTANCE = new EditorSettingsExternalizable();
  /**
   * Held in memory only; the platform setting is saved across restarts.
   */
  private volatile boolean myShowParameterNameHints = true;

  public static @NotNull EditorSettingsExternalizable getInstance() {
    return INSTANCE;
  }

  public boolean isShowParameterNameHints() {
    return myShowParameterNameHints;
  }

  public void setShowParameterNameHints(boolean value) {
    myShowParameterNameHints = value;
  }
}
