/*
 * An image set entry that reports each of its image specs to a processor.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public interface ImageSetEntry {
  boolean processImageSpecs(@NotNull Processor<ImageSpec> processor);
}
