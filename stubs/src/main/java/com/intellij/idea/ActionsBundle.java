// Stand-in for the host platform's ActionsBundle: texts of the platform's actions, from messages/ActionsBundle.properties.
package com.intellij.idea;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;

public final class ActionsBundle extends DynamicBundle {
  private static final ActionsBundle INSTANCE = new ActionsBundle();

  private ActionsBundle() {
    super(ActionsBundle.class, "messages.ActionsBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  /** The text of the action with this id (key action.ID.text). */
  public static @NotNull String actionText(@NotNull String actionId) {
    return message("action." + actionId + ".text");
  }

  /** The text of the action with this id, or null when the bundle has no key for it. */
  public static @org.jetbrains.annotations.Nullable String actionTextOrNull(@NotNull String actionId) {
    return INSTANCE.containsKey("action." + actionId + ".text") ? actionText(actionId) : null;
  }

  /** The text of the action group with this id (key group.ID.text). */
  public static @NotNull String groupText(@NotNull String groupId) {
    return message("group." + groupId + ".text");
  }
}
