package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a product of a linked project, reached through its {@code remoteRef} proxy.
 */
public class PBXReferenceProxy extends PBXReference {
  public PBXReferenceProxy(@NotNull PBXProjectFile file) {
    super(file);
  }
}
