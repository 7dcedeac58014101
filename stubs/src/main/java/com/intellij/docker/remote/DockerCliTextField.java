// Stand-in for the host Docker plugin's DockerCliTextField: a field showing docker run options, whose button (an icon)
// opens their editor.
package com.intellij.docker.remote;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.JTextField;
import java.util.List;

public class DockerCliTextField extends JTextField {
  private List<String> mySplittedText = List.of();

  protected Icon getDefaultIcon() {
    return null;
  }

  protected Icon getHoveredIcon() {
    return getDefaultIcon();
  }

  /** The options one by one, as the text shows them joined. */
  public void setSplittedText(@NotNull List<String> options) {
    mySplittedText = List.copyOf(options);
  }

  public @NotNull List<String> getSplittedText() {
    return mySplittedText;
  }
}
