// Stand-in for the host platform's MessageBus: delivers a topic's calls to the handlers subscribed
// to it and to the listeners that the plugin descriptor registers for the topic.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * This is a class with public constructors here, while the platform's MessageBus is an interface
 * whose buses the application and projects supply.
 */
public class MessageBus implements Disposable {
  private final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();
  private final Function<String, List<Object>> declaredListeners;
  private final Map<String, List<Object>> declaredCache = new ConcurrentHashMap<>();
  private boolean disposed;

  /** @param declaredListeners creates the descriptor's listeners of a topic, by the topic's listener class name */
  public MessageBus(@NotNull Function<String, List<Object>> declaredListeners) {
    this.declaredListeners = declaredListeners;
  }

  public MessageBus() {
    this(name -> List.of());
  }

  public @NotNull MessageBusConnection connect() {
    return new MessageBusConnection(this);
  }

  public @NotNull MessageBusConnection connect(@NotNull Disposable parentDisposable) {
    MessageBusConnection connection = new MessageBusConnection(this);
    Disposer.register(parentDisposable, connection);
    return connection;
  }

  public @NotNull MessageBusConnection simpleConnect() {
    return connect();
  }

  <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) {
    handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
  }

  void unsubscribe(@NotNull Topic<?> topic, @NotNull Object handler) {
    List<Object> list = handlers.get(topic);
    if (list != null) list.remove(handler);
  }

  /** All that receive the topic's calls: the descriptor's listeners first, then the subscribed handlers. */
  public @NotNull List<Object> getListeners(@NotNull Topic<?> topic) {
    List<Object> all = new ArrayList<>(declaredCache.computeIfAbsent(topic.getListenerClass().getName(), declaredListeners));
    all.addAll(handlers.getOrDefault(topic, List.of()));
    return all;
  }

  public @NotNull <L> L syncPublisher(@NotNull Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    Object proxy = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (p, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return handleObjectMethod(p, method, args);
      if (disposed) return null;
      for (Object handler : getListeners(topic)) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          // Delivery stops at the first handler that throws and rethrows its exception, while the
          // platform calls the remaining listeners first and rethrows afterwards.
          throw e.getCause();
        }
      }
      return null;
    });
    return listenerClass.cast(proxy);
  }

  private static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      default:
        return "publisher";
    }
  }

  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    disposed = true;
    handlers.clear();
  }

  /** A connection that disconnects when the scope's job completes. */
  public @NotNull SimpleMessageBusConnection connect(@NotNull kotlinx.coroutines.CoroutineScope coroutineScope) {
    MessageBusConnection connection = new MessageBusConnection(this);
    kotlinx.coroutines.Job job = coroutineScope.getCoroutineContext().get(kotlinx.coroutines.Job.Key);
    if (job != null) {
      job.invokeOnCompletion(cause -> {
        connection.disconnect();
        return kotlin.Unit.INSTANCE;
      });
    }
    return connection;
  }
}
