package com.jetbrains.cidr.cpp.execution.external.build;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Told of each change of the external targets, with all the events of that change at once.
 */
public interface CLionExternalBuildManagerListener {
  Topic<CLionExternalBuildManagerListener> TOPIC =
    Topic.create("External build targets", CLionExternalBuildManagerListener.class);

  void externalTargetsChanged(@NotNull List<? extends CLionExternalBuildManagerEvent> events);
}
