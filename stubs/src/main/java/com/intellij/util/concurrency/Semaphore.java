// Stand-in for the host platform's Semaphore: down() holds, up() releases, waitFor waits until all are released.
package com.intellij.util.concurrency;

public class Semaphore {
  private int myPermits;

  public Semaphore() {
  }

  public Semaphore(int down) {
    myPermits = down;
  }

  public synchronized void down() {
    myPermits++;
  }

  public synchronized void up() {
    if (myPermits > 0) myPermits--;
    notifyAll();
  }

  public synchronized boolean waitFor(long msTimeout) {
    long end = System.currentTimeMillis() + msTimeout;
    while (myPermits > 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return false;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  public void waitFor() {
    while (!waitFor(1000)) {
      // wait on
    }
  }

  /** Releases one hold if there is one; returns whether there was. */
  public synchronized boolean tryUp() {
    if (myPermits == 0) return false;
    myPermits--;
    notifyAll();
    return true;
  }

  /** Waits until all holds are released; an interrupt ends the wait with InterruptedException. */
  public synchronized void waitForUnsafe() throws InterruptedException {
    while (myPermits > 0) {
      wait();
    }
  }

  /** Waits at most {@code msTimeout} ms until all holds are released; returns whether they were. */
  public synchronized boolean waitForUnsafe(long msTimeout) throws InterruptedException {
    long end = System.currentTimeMillis() + msTimeout;
    while (myPermits > 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return false;
      wait(left);
    }
    return true;
  }
}
