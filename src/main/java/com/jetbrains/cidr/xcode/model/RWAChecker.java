/*
 * Adds two flags to the simple access checker: a modified mark that is set by each passing write
 * check, and a lock flag enforced by assertLocked.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.RWASupport;

/**
 * The read/write access checker of one loaded project or workspace file.
 */
public class RWAChecker extends RWASupport.SimpleChecker {
  private volatile boolean myModified;
  private volatile boolean myLocked;

  @Override
  public void checkWrite() {
    super.checkWrite();
    // This is set only after the superclass check returns, so a write that check rejects does not
    // count as a modification.
    myModified = true;
  }

  public boolean isModified() {
    return myModified;
  }

  public void resetModified() {
    myModified = false;
  }

  public void lock() {
    myLocked = true;
  }

  public void assertLocked() {
    if (!myLocked) throw new IllegalStateException("The project file is not locked");
  }
}
