// Stand-in for the host platform's PsiModificationTrackerImpl: a change counter that callers can increase.
package com.intellij.psi.impl;

import com.intellij.psi.util.PsiModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

public class PsiModificationTrackerImpl implements PsiModificationTracker {
  private final AtomicLong myCounter = new AtomicLong();

  @Override
  public long getModificationCount() {
    return myCounter.get();
  }

  public void incCounter() {
    myCounter.incrementAndGet();
  }
}
