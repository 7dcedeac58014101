// Stand-in for the host platform's HyperlinkAdapter: a listener that reacts to activated links only.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public abstract class HyperlinkAdapter implements HyperlinkListener {
  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      hyperlinkActivated(e);
    }
  }

  protected abstract void hyperlinkActivated(@NotNull HyperlinkEvent e);
}
