// Stand-in for the host platform's IconManager: resolves icon paths through the given class loader
// and hands back a plain Icon that remembers where its image lies. Nothing is painted.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  /** One icon painting the given icons over each other, the first at the bottom. */
  public @NotNull Icon createLayered(@NotNull Icon @NotNull ... icons) {
    return new Icon() {
      @Override
      public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
        for (Icon icon : icons) icon.paintIcon(c, g, x, y);
      }

      @Override
      public int getIconWidth() {
        int width = 0;
        for (Icon icon : icons) width = Math.max(width, icon.getIconWidth());
        return width;
      }

      @Override
      public int getIconHeight() {
        int height = 0;
        for (Icon icon : icons) height = Math.max(height, icon.getIconHeight());
        return height;
      }
    };
  }

  public static @NotNull IconManager getInstance() {
    return INSTANCE;
  }

  public @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    return loadRasterizedIcon(path, aClass.getClassLoader(), 0, 0);
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, long cacheKey, int flags) {
    String resource = path.startsWith("/") ? path.substring(1) : path;
    return new ResourceIcon(path, classLoader.getResource(resource));
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull String expUIPath, @NotNull ClassLoader classLoader,
                                          long cacheKey, int flags) {
    return loadRasterizedIcon(path, classLoader, cacheKey, flags);
  }

  /**
   * An icon that stands for the one {@code evaluator} makes of {@code param}; it is made on first use, and the base icon
   * (else an empty one) is shown when it gives none.
   */
  public <T> @NotNull Icon createDeferredIcon(@org.jetbrains.annotations.Nullable Icon base, T param,
                                             @NotNull java.util.function.Function<? super T, ? extends Icon> evaluator) {
    return new Icon() {
      private Icon full;

      private Icon full() {
        if (full == null) {
          Icon made = evaluator.apply(param);
          full = made != null ? made : base != null ? base : com.intellij.util.ui.EmptyIcon.create(0);
        }
        return full;
      }

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        full().paintIcon(c, g, x, y);
      }

      @Override
      public int getIconWidth() {
        return full().getIconWidth();
      }

      @Override
      public int getIconHeight() {
        return full().getIconHeight();
      }
    };
  }

  /** An icon of the standard 16x16 size; {@link #getUrl()} is null when no image lies at its path. */
  public static final class ResourceIcon implements Icon {
    private final String path;
    private final URL url;

    ResourceIcon(String path, URL url) {
      this.path = path;
      this.url = url;
    }

    public String getPath() {
      return path;
    }

    public URL getUrl() {
      return url;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }

    @Override
    public String toString() {
      return path;
    }
  }
}
