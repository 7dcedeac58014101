// Stand-in for the host platform's AsyncProcessIcon: a busy indicator that runs or is suspended.
package com.intellij.util.ui;

import javax.swing.JComponent;

public class AsyncProcessIcon extends JComponent {
  private boolean myRunning = true;
  private boolean myPaintPassiveIcon = true;

  public AsyncProcessIcon(String name) {
    setName(name);
  }

  public void setPaintPassiveIcon(boolean paintPassive) {
    myPaintPassiveIcon = paintPassive;
  }

  public void suspend() {
    myRunning = false;
  }

  public void resume() {
    myRunning = true;
  }

  public boolean isRunning() {
    return myRunning;
  }
}
