// Stand-in for the host platform's QueueProcessor: hands the items added to it, one after another, to its processor on a thread of its own.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

public final class QueueProcessor<T> {
  private final Consumer<? super T> myProcessor;
  private final Deque<T> myQueue = new ArrayDeque<>();
  private boolean myProcessing;

  public QueueProcessor(@NotNull Consumer<? super T> processor) {
    myProcessor = processor;
  }

  public static @NotNull QueueProcessor<Runnable> createRunnableQueueProcessor() {
    return new QueueProcessor<>(Runnable::run);
  }

  public void add(@NotNull T item) {
    synchronized (myQueue) {
      myQueue.add(item);
      if (myProcessing) return;
      myProcessing = true;
    }
    Thread thread = new Thread(this::processAll, "QueueProcessor");
    thread.setDaemon(true);
    thread.start();
  }

  /** Whether items wait behind the one being processed. */
  public boolean hasPendingItemsToProcess() {
    synchronized (myQueue) {
      return !myQueue.isEmpty();
    }
  }

  private void processAll() {
    while (true) {
      T item;
      synchronized (myQueue) {
        item = myQueue.poll();
        if (item == null) {
          myProcessing = false;
          return;
        }
      }
      try {
        myProcessor.accept(item);
      }
      catch (RuntimeException e) {
        com.intellij.openapi.diagnostic.Logger.getInstance(QueueProcessor.class).warn(e);
      }
    }
  }
}
