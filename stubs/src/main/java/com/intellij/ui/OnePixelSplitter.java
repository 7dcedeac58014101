// Stand-in for the host platform's OnePixelSplitter: two components side by side (or one above the
// other) with a thin divider.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class OnePixelSplitter extends JBSplitter {
  private final boolean vertical;
  private float proportion;
  private @Nullable JComponent firstComponent;
  private @Nullable JComponent secondComponent;

  public OnePixelSplitter() {
    this(false, 0.5f, 0.1f, 0.9f);
  }

  public OnePixelSplitter(boolean vertical, float proportion, float minProp, float maxProp) {
    this.vertical = vertical;
    // minProp and maxProp are ignored, and the proportion never sizes the halves in this stub,
    // unlike the platform's splitter.
    this.proportion = proportion;
  }

  public @Nullable JComponent getFirstComponent() {
    return firstComponent;
  }

  public void setFirstComponent(@Nullable JComponent component) {
    if (firstComponent != null) remove(firstComponent);
    firstComponent = component;
    if (component != null) add(component, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
    revalidate();
  }

  public @Nullable JComponent getSecondComponent() {
    return secondComponent;
  }

  public void setSecondComponent(@Nullable JComponent component) {
    if (secondComponent != null) remove(secondComponent);
    secondComponent = component;
    if (component != null) add(component, BorderLayout.CENTER);
    revalidate();
  }

  public float getProportion() {
    return proportion;
  }

  public void setProportion(float proportion) {
    this.proportion = proportion;
  }

  public OnePixelSplitter(boolean vertical, float proportion) {
    this(vertical, proportion, 0.1f, 0.9f);
  }
}
