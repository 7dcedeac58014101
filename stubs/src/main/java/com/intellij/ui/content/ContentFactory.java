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
    return new Content() {
      private Disposable disposer;
      private String helpId;
      private boolean closeable = true;
      private final com.intellij.openapi.util.UserDataHolderBase userData = new com.intellij.openapi.util.UserDataHolderBase();

      @Override
      public <T> T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
        return userData.getUserData(key);
      }

      @Override
      public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
        userData.putUserData(key, value);
      }

      @Override
      public JComponent getComponent() {
        return component;
      }

      @Override
      public String getDisplayName() {
        return displayName;
      }

      @Override
      public @Nullable Disposable getDisposer() {
        return disposer;
      }

      @Override
      public void setDisposer(@Nullable Disposable disposer) {
        this.disposer = disposer;
      }

      @Override
      public @Nullable String getHelpId() {
        return helpId;
      }

      @Override
      public void setHelpId(@Nullable String helpId) {
        this.helpId = helpId;
      }

      @Override
      public boolean isCloseable() {
        return closeable;
      }

      @Override
      public void setCloseable(boolean closeable) {
        this.closeable = closeable;
      }
    };
  }

  /** The older way to reach the factory. */
  public static final class SERVICE {
    public static @NotNull ContentFactory getInstance() {
      return INSTANCE;
    }
  }
}
