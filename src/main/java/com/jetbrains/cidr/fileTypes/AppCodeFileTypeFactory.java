/*
 * Registers file types with the platform: the xib type under its own extensions, and the XML type
 * for files ending in "xcscheme" or "gpx".
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.jetbrains.cidr.xib.XibFileType;

import org.jetbrains.annotations.NotNull;

public class AppCodeFileTypeFactory extends FileTypeFactory {

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(XibFileType.INSTANCE);
    // Semicolon-separated, so both extensions map to XML.
    consumer.consume(XmlFileType.INSTANCE, "xcscheme;gpx");
  }
}
