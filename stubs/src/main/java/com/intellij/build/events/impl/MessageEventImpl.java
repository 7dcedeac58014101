// Stand-in for the host platform's MessageEventImpl: keeps the kind, group, message and details of a build message.
package com.intellij.build.events.impl;

import com.intellij.build.events.MessageEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageEventImpl extends AbstractBuildEvent implements MessageEvent {
  private final Kind myKind;
  private final String myGroup;

  public MessageEventImpl(@Nullable Object parentId, @NotNull Kind kind, @Nullable String group, @NotNull String message,
                          @Nullable String detailedMessage) {
    super(new Object(), parentId, System.currentTimeMillis(), message);
    myKind = kind;
    myGroup = group == null ? "Other messages" : group;
    setDescription(detailedMessage);
  }

  @Override
  public @NotNull Kind getKind() {
    return myKind;
  }

  @Override
  public @NotNull String getGroup() {
    return myGroup;
  }
}
