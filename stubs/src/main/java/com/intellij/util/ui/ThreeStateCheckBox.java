// Stand-in for the host platform's ThreeStateCheckBox: a check box with a third, undecided state.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JCheckBox;

public class ThreeStateCheckBox extends JCheckBox {
  public enum State { SELECTED, NOT_SELECTED, DONT_CARE }

  /**
   * Clicks leave this state unchanged here, unlike in the platform box.
   */
  private State myState = State.DONT_CARE;
  private boolean myThirdStateEnabled = true;

  public ThreeStateCheckBox(String text) {
    super(text);
  }

  public @NotNull State getState() {
    return myState;
  }

  public void setState(@NotNull State state) {
    myState = state;
    setSelected(state == State.SELECTED);
  }

  public boolean isThirdStateEnabled() {
    return myThirdStateEnabled;
  }

  public void setThirdStateEnabled(boolean thirdStateEnabled) {
    myThirdStateEnabled = thirdStateEnabled;
  }
}
