// Stand-in for the host platform's JBImageIcon: an icon showing an image.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.ImageIcon;
import java.awt.Image;

public class JBImageIcon extends ImageIcon {
  public JBImageIcon(@NotNull Image image) {
    super(image);
  }
}
