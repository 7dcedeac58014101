// Stand-in for the host platform's CommonBundle: formats a message of a given resource bundle.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.util.ResourceBundle;

public final class CommonBundle {
  private CommonBundle() {
  }

  public static @NotNull String message(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    return AbstractBundle.message(bundle, key, params);
  }

  /** The text of a tree node whose children are still loading. */
  public static @NotNull String getLoadingTreeNodeText() {
    return "Loading...";
  }

  /** The title of an error dialog. */
  public static @NotNull String getErrorTitle() {
    return "Error";
  }

  public static @NotNull String getOkButtonText() {
    return "OK";
  }

  public static @NotNull String getCancelButtonText() {
    return "Cancel";
  }
}
