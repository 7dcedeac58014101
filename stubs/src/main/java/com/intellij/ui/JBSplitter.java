// Stand-in for the host platform's JBSplitter: a panel split in two.
package com.intellij.ui;

import javax.swing.JPanel;

public class JBSplitter extends JPanel {
  private @org.jetbrains.annotations.Nullable javax.swing.JComponent myFirstComponent;
  private @org.jetbrains.annotations.Nullable javax.swing.JComponent mySecondComponent;
  private String mySplitterProportionKey;
  private boolean myHonorMinimumSize;

  public JBSplitter() {
    super(new java.awt.BorderLayout());
  }

  public JBSplitter(boolean vertical, float proportion) {
    // Both arguments are ignored in this stub, which puts the halves side by side in a border
    // layout, unlike the platform's splitter, which honours orientation and proportion.
    this();
  }

  public @org.jetbrains.annotations.Nullable javax.swing.JComponent getFirstComponent() {
    return myFirstComponent;
  }

  public void setFirstComponent(@org.jetbrains.annotations.Nullable javax.swing.JComponent component) {
    if (myFirstComponent != null) remove(myFirstComponent);
    myFirstComponent = component;
    if (component != null) add(component, java.awt.BorderLayout.WEST);
    revalidate();
  }

  public @org.jetbrains.annotations.Nullable javax.swing.JComponent getSecondComponent() {
    return mySecondComponent;
  }

  public void setSecondComponent(@org.jetbrains.annotations.Nullable javax.swing.JComponent component) {
    if (mySecondComponent != null) remove(mySecondComponent);
    mySecondComponent = component;
    if (component != null) add(component, java.awt.BorderLayout.CENTER);
    revalidate();
  }

  public String getSplitterProportionKey() {
    return mySplitterProportionKey;
  }

  public void setSplitterProportionKey(String key) {
    mySplitterProportionKey = key;
  }

  public void setHonorComponentsMinimumSize(boolean honor) {
    myHonorMinimumSize = honor;
  }
}
