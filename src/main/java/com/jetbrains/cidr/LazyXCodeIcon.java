package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An icon taken from the Xcode installation on first use: the first of the given image files that can be read, else the
 * default icon. Only the image formats ImageIO reads are loaded; an .icns file is not decoded, so it gives the default.
 */
public abstract class LazyXCodeIcon {
  private Icon myIcon;
  private boolean myLoaded;

  @NotNull
  protected abstract Collection<String> getIconPaths();

  @Nullable
  protected Icon getDefaultIcon() {
    return null;
  }

  public synchronized Icon getValue() {
    if (!myLoaded) {
      myIcon = load();
      myLoaded = true;
    }
    return myIcon;
  }

  @Nullable
  private Icon load() {
    for (String path : getIconPaths()) {
      File file = new File(path);
      if (!file.isFile()) continue;
      try {
        BufferedImage image = ImageIO.read(file);
        if (image != null) return new ImageIcon(image);
      }
      catch (IOException ignored) {
      }
    }
    return getDefaultIcon();
  }
}
