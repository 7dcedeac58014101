package com.jetbrains.cidr.system;

import com.intellij.util.PathMapper;
import org.jetbrains.annotations.Nullable;

/**
 * A host whose files are reached through a mapping of local paths to its own, and whose file system
 * is cached locally.
 */
public interface MappedHost extends HostMachine {
  /** The mapping of local paths to the host's; null when the host has none. */
  @Nullable PathMapper getPathMapper();

  /** Drops what is cached of the host's file system, so that it is read again. */
  void markCacheInvalid();
}
