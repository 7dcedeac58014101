// Stand-in for the host platform's CommonActionsPanel: the add/remove/... buttons of a list toolbar.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public final class CommonActionsPanel {
  private CommonActionsPanel() {
  }

  public enum Buttons {
    ADD("Add"), REMOVE("Remove"), EDIT("Edit"), UP("Up"), DOWN("Down");

    private final String myText;

    Buttons(String text) {
      myText = text;
    }

    public @NotNull String getText() {
      return myText;
    }
  }
}
