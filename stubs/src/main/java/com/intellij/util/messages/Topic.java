// Stand-in for the host platform's message bus Topic: a named listener interface.
package com.intellij.util.messages;

import org.jetbrains.annotations.NotNull;

public class Topic<L> {
  public enum BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  @java.lang.annotation.Target({java.lang.annotation.ElementType.FIELD})
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  public @interface AppLevel {
  }

  @java.lang.annotation.Target({java.lang.annotation.ElementType.FIELD})
  @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
  public @interface ProjectLevel {
  }

  private final String displayName;
  private final Class<L> listenerClass;
  private final BroadcastDirection direction;

  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass, @NotNull BroadcastDirection direction) {
    this.displayName = displayName;
    this.listenerClass = listenerClass;
    this.direction = direction;
  }

  public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection direction) {
    this(listenerClass.getSimpleName(), listenerClass, direction);
  }

  public static @NotNull <L> Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public static @NotNull <L> Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass,
                                             @NotNull BroadcastDirection direction) {
    return new Topic<>(displayName, listenerClass, direction);
  }

  public @NotNull String getDisplayName() {
    return displayName;
  }

  public @NotNull Class<L> getListenerClass() {
    return listenerClass;
  }

  public @NotNull BroadcastDirection getBroadcastDirection() {
    return direction;
  }

  @Override
  public String toString() {
    return displayName;
  }
}
