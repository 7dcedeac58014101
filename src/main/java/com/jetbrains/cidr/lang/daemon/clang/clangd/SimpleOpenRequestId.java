package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/**
 * An open request named by a string.
 */
public final class SimpleOpenRequestId implements OpenRequestId {
  @NotNull private final String myId;

  public SimpleOpenRequestId(@NotNull String id) {
    myId = id;
  }

  /**
   * An open request of the requester class, named by the class and what it opens the file for.
   */
  public SimpleOpenRequestId(@NotNull Class<?> requester, @NotNull String description) {
    this(requester.getSimpleName() + ": " + description);
  }

  @NotNull
  @Override
  public String getId() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof SimpleOpenRequestId && myId.equals(((SimpleOpenRequestId)o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myId;
  }
}
