// Stand-in for the host Markdown plug-in's LanguageListCompletionContributor: the icon shown for a code fence language.
package org.intellij.plugins.markdown.injection;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class LanguageListCompletionContributor {
  private LanguageListCompletionContributor() {
  }

  /** Without a running IDE no file type icon is known, so an empty icon is given. */
  public static @NotNull Icon createLanguageIcon(@NotNull Language language) {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
      }

      @Override
      public int getIconWidth() {
        return 0;
      }

      @Override
      public int getIconHeight() {
        return 0;
      }
    };
  }
}
