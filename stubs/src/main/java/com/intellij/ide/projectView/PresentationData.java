// Stand-in for the host platform's PresentationData: how a project-view node looks (its icon).
package com.intellij.ide.projectView;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class PresentationData {
  private Icon icon;

  public @Nullable Icon getIcon(boolean open) {
    return icon;
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
  }

  private final java.util.List<String> myTexts = new java.util.ArrayList<>();

  public void clearText() {
    myTexts.clear();
  }

  public void addText(String text, com.intellij.ui.SimpleTextAttributes attributes) {
    myTexts.add(text);
  }

  public @org.jetbrains.annotations.NotNull String getPresentableText() {
    return String.join("", myTexts);
  }

  private java.awt.Color myForcedTextForeground;

  /** The colour the text is shown in whatever its attributes say, null for none. */
  public @org.jetbrains.annotations.Nullable java.awt.Color getForcedTextForeground() {
    return myForcedTextForeground;
  }

  public void setForcedTextForeground(@org.jetbrains.annotations.Nullable java.awt.Color color) {
    myForcedTextForeground = color;
  }

  /** Makes the text the only text the node shows. */
  public void setPresentableText(@org.jetbrains.annotations.Nullable String text) {
    myTexts.clear();
    if (text != null) myTexts.add(text);
  }

  private @org.jetbrains.annotations.Nullable String myLocationString;

  /** The grey text shown after the node's name. */
  public void setLocationString(@org.jetbrains.annotations.Nullable String locationString) {
    myLocationString = locationString;
  }

  public @org.jetbrains.annotations.Nullable String getLocationString() {
    return myLocationString;
  }
}
