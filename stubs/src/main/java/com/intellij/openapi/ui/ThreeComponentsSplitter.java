// Stand-in for the host platform's ThreeComponentsSplitter: a panel of up to three components side by side or stacked.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stacks the set components in a BoxLayout with no dividers to drag; divider width, mouse zone,
 * controls and the first and last sizes are only stored, and the parent disposable is ignored,
 * while the platform's splitter draws draggable dividers and sizes its outer components by them.
 */
public class ThreeComponentsSplitter extends JPanel {
  private JComponent myFirst;
  private JComponent myInner;
  private JComponent myLast;
  private int myDividerWidth = 1;
  private int myDividerMouseZoneSize;
  private int myFirstSize;
  private int myLastSize;
  private boolean myShowDividerControls;

  public ThreeComponentsSplitter(boolean vertical, @Nullable Disposable parentDisposable) {
    setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
  }

  public ThreeComponentsSplitter(boolean vertical) {
    this(vertical, null);
  }

  private void relayout() {
    removeAll();
    if (myFirst != null) add(myFirst);
    if (myInner != null) add(myInner);
    if (myLast != null) add(myLast);
    revalidate();
  }

  public void setFirstComponent(@Nullable JComponent component) {
    myFirst = component;
    relayout();
  }

  public void setInnerComponent(@Nullable JComponent component) {
    myInner = component;
    relayout();
  }

  public void setLastComponent(@Nullable JComponent component) {
    myLast = component;
    relayout();
  }

  public void setShowDividerControls(boolean showDividerControls) {
    myShowDividerControls = showDividerControls;
  }

  public void setDividerWidth(int width) {
    myDividerWidth = width;
  }

  public void setDividerMouseZoneSize(int size) {
    myDividerMouseZoneSize = size;
  }

  public void setFirstSize(int size) {
    myFirstSize = size;
  }

  public int getFirstSize() {
    return myFirstSize;
  }

  public void setLastSize(int size) {
    myLastSize = size;
  }

  public int getLastSize() {
    return myLastSize;
  }
}
