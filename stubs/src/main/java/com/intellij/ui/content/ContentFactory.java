// Stand-in for the host platform's ContentFactory: makes tool window tabs.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  public static @NotNull ContentFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull Content createContent(@Nullable JComponent component, @Nullable String displayName, boolean isLockable) {
    return new com.intellij.ui.content.impl.ContentImpl(component, displayName, isLockable);
  }

  /** The older way to reach the factory. */
  public static final class SERVICE {
    public static @NotNull ContentFactory getInstance() {
      return INSTANCE;
    }
  }
}
