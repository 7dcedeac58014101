// Stand-in for the host platform's SeparatorWithText: a horizontal separator line with an optional caption.
package com.intellij.ui;

import javax.swing.JComponent;

public class SeparatorWithText extends JComponent {
  private String myCaption;

  public String getCaption() {
    return myCaption;
  }

  public void setCaption(String caption) {
    myCaption = caption;
  }

  private boolean myCaptionCentered = true;

  /** Whether the caption stands in the middle of the line rather than at its start. */
  public void setCaptionCentered(boolean captionCentered) {
    myCaptionCentered = captionCentered;
  }
}
