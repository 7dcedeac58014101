// Stand-in for the host platform's ImageLoader: reads images with the JDK's ImageIO and scales them.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images with ImageIO, giving null on an I/O error; scaling rounds each side, minimum one
 * pixel.
 */
public final class ImageLoader {
  private ImageLoader() {
  }

  public static @Nullable Image loadFromStream(@NotNull InputStream stream) {
    try {
      return ImageIO.read(stream);
    }
    catch (IOException e) {
      return null;
    }
  }

  public static @NotNull Image scaleImage(@NotNull Image image, double scale) {
    int width = Math.max(1, (int)Math.round(image.getWidth(null) * scale));
    int height = Math.max(1, (int)Math.round(image.getHeight(null) * scale));
    return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
  }
}
