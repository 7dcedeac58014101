package com.jetbrains.cidr;

/**
 * Trees of paths, one node a path segment.
 */
public final class PathTree {
  private PathTree() {
  }

  /**
   * What a look-up of a path does when the tree has no node for it.
   */
  public enum SearchStrategy {
    /** Gives null. */
    NULL_IF_NOT_FOUND,
    /** Makes the missing nodes. */
    CREATE_IF_NOT_FOUND
  }
}
