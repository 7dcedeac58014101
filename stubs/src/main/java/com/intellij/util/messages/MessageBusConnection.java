// Stand-in for the host platform's MessageBusConnection: the subscriptions of one subscriber.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageBusConnection implements Disposable, SimpleMessageBusConnection {
  private final MessageBus bus;
  private final List<Map.Entry<Topic<?>, Object>> subscriptions = new ArrayList<>();

  MessageBusConnection(@NotNull MessageBus bus) {
    this.bus = bus;
  }

  @Override
  public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
    bus.subscribe(topic, handler);
    synchronized (subscriptions) {
      subscriptions.add(Map.entry(topic, handler));
    }
  }

  @Override
  public void disconnect() {
    dispose();
  }

  @Override
  public void dispose() {
    synchronized (subscriptions) {
      for (Map.Entry<Topic<?>, Object> entry : subscriptions) {
        bus.unsubscribe(entry.getKey(), entry.getValue());
      }
      subscriptions.clear();
    }
  }

  /** Messages are delivered as they are sent here, so there is nothing pending. */
  public void deliverImmediately() {
  }
}
