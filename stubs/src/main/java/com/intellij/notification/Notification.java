// Stand-in for the host platform's Notification: a message to the user with actions. Nothing is put
// on the screen: notify() keeps the notification in the list of those shown.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  private static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

  private final String groupId;
  private final String content;
  private final NotificationType type;
  private final List<AnAction> actions = new ArrayList<>();
  private @Nullable String title;

  public Notification(@NotNull String groupId, @NotNull String content, @NotNull NotificationType type) {
    this.groupId = groupId;
    this.content = content;
    this.type = type;
  }

  public @NotNull String getGroupId() {
    return groupId;
  }

  public @NotNull String getContent() {
    return content;
  }

  public @NotNull NotificationType getType() {
    return type;
  }

  private @Nullable String mySubtitle;

  public @NotNull Notification setSubtitle(@Nullable String subtitle) {
    mySubtitle = subtitle;
    return this;
  }

  public @Nullable String getSubtitle() {
    return mySubtitle;
  }

  public @Nullable String getTitle() {
    return title;
  }

  public @NotNull Notification setTitle(@Nullable String title) {
    this.title = title;
    return this;
  }

  public @NotNull List<AnAction> getActions() {
    return actions;
  }

  public @NotNull Notification addAction(@NotNull AnAction action) {
    actions.add(action);
    return this;
  }

  public @NotNull Notification addActions(@NotNull Collection<? extends AnAction> actions) {
    this.actions.addAll(actions);
    return this;
  }

  public void notify(@Nullable Project project) {
    // The project is ignored here, and a second call adds the same notification to the list again.
    SHOWN.add(this);
  }

  public void expire() {
    // Runs the whenExpired actions on every call here, again each time, where the platform expires
    // a notification and runs them only once.
    SHOWN.remove(this);
    for (Runnable action : myWhenExpired) action.run();
  }

  /** The notifications shown and not expired. */
  public static @NotNull List<Notification> getShown() {
    return SHOWN;
  }

  private @Nullable NotificationListener listener;

  public @NotNull Notification setListener(@Nullable NotificationListener listener) {
    this.listener = listener;
    return this;
  }

  public @Nullable NotificationListener getListener() {
    return listener;
  }

  /** Whether the notification is no longer among those shown. */
  public boolean isExpired() {
    // A notification that was never notified counts as expired here, and one notified again after
    // expire() stops counting as expired; on the platform a notification is not expired until
    // expire() is called, and stays expired after that.
    return !SHOWN.contains(this);
  }

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    this(groupId, content, type);
    this.title = title;
  }

  public enum CollapseActionsDirection { KEEP_LEFTMOST, KEEP_RIGHTMOST }

  private @NotNull CollapseActionsDirection collapseActionsDirection = CollapseActionsDirection.KEEP_RIGHTMOST;

  public @NotNull CollapseActionsDirection getCollapseActionsDirection() {
    return collapseActionsDirection;
  }

  public void setCollapseActionsDirection(@NotNull CollapseActionsDirection direction) {
    collapseActionsDirection = direction;
  }

  private final java.util.List<Runnable> myWhenExpired = new java.util.ArrayList<>();

  /** Runs the action when the notification expires. */
  private static final java.util.Set<String> ourDoNotAskFor = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private @Nullable String myDisplayId;
  private boolean mySuggestionType;

  /** Whether the user asked not to be shown notifications of {@code groupId} again (for {@code project}, or anywhere). */
  public static boolean isDoNotAskFor(@Nullable Project project, @NotNull String groupId) {
    return ourDoNotAskFor.contains(groupId) || project != null && ourDoNotAskFor.contains(project.getName() + ":" + groupId);
  }

  /** Records that notifications of this group are not to be shown again for {@code project}. */
  public void setDoNotAskFor(@Nullable Project project) {
    ourDoNotAskFor.add(project == null ? groupId : project.getName() + ":" + groupId);
  }

  public @NotNull Notification setDisplayId(@NotNull String displayId) {
    myDisplayId = displayId;
    return this;
  }

  public @NotNull Notification setSuggestionType(boolean suggestion) {
    mySuggestionType = suggestion;
    return this;
  }

  public @org.jetbrains.annotations.NotNull Notification whenExpired(@org.jetbrains.annotations.NotNull Runnable action) {
    myWhenExpired.add(action);
    return this;
  }
}
