// Stand-in for the host platform's AbstractTitledSeparatorWithIcon: a titled separator that shows or
// hides what follows it.
package com.intellij.ui;

import com.intellij.openapi.vcs.changes.RefreshablePanel;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public abstract class AbstractTitledSeparatorWithIcon extends JPanel {
  private final Icon myIcon;
  private final Icon myIconOpen;
  private final JLabel myLabel;
  private boolean myInitialized;
  private boolean myOn;

  public AbstractTitledSeparatorWithIcon(@NotNull Icon icon, @NotNull Icon iconOpen, @NotNull String text) {
    super(new BorderLayout());
    myIcon = icon;
    myIconOpen = iconOpen;
    myLabel = new JLabel(text, icon, JLabel.LEFT);
    add(myLabel, BorderLayout.NORTH);
  }

  protected abstract RefreshablePanel createPanel();

  protected abstract void initOnImpl();

  protected abstract void onImpl();

  protected abstract void offImpl();

  /** Opens the separator: the first time it builds what it shows. */
  public void on() {
    if (!myInitialized) {
      myInitialized = true;
      initOnImpl();
    }
    myOn = true;
    myLabel.setIcon(myIconOpen);
    onImpl();
  }

  public void off() {
    myOn = false;
    myLabel.setIcon(myIcon);
    offImpl();
  }

  public boolean isOn() {
    return myOn;
  }
}
