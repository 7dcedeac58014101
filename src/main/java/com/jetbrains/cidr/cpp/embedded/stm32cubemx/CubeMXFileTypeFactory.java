/*
 * Hands the shared CubeMXFileType instance to the platform's consumer, which makes the ioc type
 * known to the IDE.
 */
package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class CubeMXFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(CubeMXFileType.INSTANCE);
  }
}
