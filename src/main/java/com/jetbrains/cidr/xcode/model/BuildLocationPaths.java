package com.jetbrains.cidr.xcode.model;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Where the builds of a workspace put their products and intermediate files.
 */
public interface BuildLocationPaths {
  @Nullable
  File getProductsPath();

  @Nullable
  File getIntermediatesPath();
}
