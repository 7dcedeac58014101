// Stand-in for the host platform's HyperlinkLabel: a label whose text may hold one link between <hyperlink> tags.
package com.intellij.ui;

import javax.swing.JLabel;

public class HyperlinkLabel extends JLabel {
  public HyperlinkLabel() {
  }

  public HyperlinkLabel(String text) {
    super(text);
  }

  public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
    setText(beforeLinkText + linkText + afterLinkText);
  }

  /** Keeps the text; the tags of the link are dropped from what is shown. */
  public void setTextWithHyperlink(String text) {
    setText(text.replace("<hyperlink>", "").replace("</hyperlink>", ""));
  }

  public void setFontSize(@org.jetbrains.annotations.Nullable com.intellij.util.ui.UIUtil.FontSize fontSize) {
  }

  public void addHyperlinkListener(javax.swing.event.HyperlinkListener listener) {
    listenerList.add(javax.swing.event.HyperlinkListener.class, listener);
  }

  private String myHyperlinkTarget;

  /** The URL the link opens. */
  public void setHyperlinkTarget(String url) {
    myHyperlinkTarget = url;
  }

  public String getHyperlinkTarget() {
    return myHyperlinkTarget;
  }
}
