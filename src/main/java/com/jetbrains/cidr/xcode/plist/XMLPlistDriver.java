/*
 * Reads and writes property lists in XML form. Reading loads a JDOM element from the stream and
 * builds Plist dictionaries through an anonymous XMLPlistDriverImpl. Writing passes any value tree
 * to the configured PlistXmlWriter, and the no-argument constructor uses the Xcode number style.
 */
package com.jetbrains.cidr.xcode.plist;

import com.intellij.util.JdomKt;
import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public final class XMLPlistDriver extends PlistDriverBase {
  private final PlistXmlWriter myWriter;

  public XMLPlistDriver(PlistXmlWriter writer) {
    myWriter = writer;
  }

  public XMLPlistDriver() {
    myWriter = PlistXmlWriter.forXcode();
  }

  /**
   * The loader is passed as a lambda, so the stream is read only when doRead calls it.
   */
  public @NotNull Object read(@NotNull InputStream stream, boolean convertArrayToDict) throws IOException, InvalidSpecException {
    return new XMLPlistDriverImpl<Plist>() {
      @Override
      @NotNull
      protected Plist createDict() {
        return new Plist();
      }
    }.doRead(() -> JdomKt.loadElementAndKeepBoundaryWhitespace(stream), convertArrayToDict);
  }

  @Override
  public @NotNull Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    // The cast throws ClassCastException if the root that was read is not a Plist.
    return (Plist)read(stream, true);
  }

  @Override
  public void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException {
    // The cast to Object selects the overload below, so this call does not recurse into itself.
    write((Object)plist, stream);
  }

  public void write(@NotNull Object plist, @NotNull OutputStream stream) throws IOException {
    myWriter.write(plist, stream);
  }
}
