/*
 * Serializes a property-list value tree made of strings, booleans, numbers, dates, byte arrays,
 * maps and lists as XML plist text. write turns the root object into a JDOM element through
 * elementWithObject, which dispatches on the runtime type and recurses into lists and maps. It
 * then renders that element tab-indented, removes the space before "/>", and wraps the result in a
 * fixed XML declaration, DOCTYPE and plist element written as UTF-8. The two nested subclasses
 * differ only in how numbers are written and are chosen through forXcode and forVisualStudio.
 */
package com.jetbrains.cidr.xcode.plist;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public abstract class PlistXmlWriter {
  public static PlistXmlWriter forXcode() {
    return new XcodePlistXmlWriter();
  }

  public static PlistXmlWriter forVisualStudio() {
    return new VisualStudioPlistXmlWriter();
  }

  /**
   * The try-with-resources closes the writer and so also closes the caller's stream, so nothing
   * more can be written to it afterwards.
   */
  public void write(@NotNull Object plist, @NotNull OutputStream stream) throws IOException {
    final Element root = elementWithObject(plist);
    final Format format = Format.getRawFormat()
      .setIndent("\t")
      .setTextMode(Format.TextMode.PRESERVE)
      .setOmitEncoding(false)
      .setOmitDeclaration(false)
      .setExpandEmptyElements(false);

    final StringWriter bodyWriter = new StringWriter();
    new XMLOutputter(format).output(root, bodyWriter);

    // Empty elements are output as "<element />" rather than "<element/>".
    // The following is a quick workaround to that problem
    final String body = bodyWriter.toString().replace(" />", "/>");

    try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
      final String header =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
        "<plist version=\"1.0\">\n";
      writer.write(header);
      writer.write(body);
      writer.write("\n</plist>\n");
    }
  }

  @NotNull
  protected Element elementWithObject(@NotNull Object object) throws IOException {
    // Any value of another type, such as a Set or a char array, ends in the IOException below, and
    // that aborts the whole write.
    if (object instanceof String) return elementWithString((String)object);
    if (object instanceof Boolean) return elementWithBoolean((Boolean)object);
    if (object instanceof Number) return elementWithNumber((Number)object);
    if (object instanceof Date) return elementWithDate((Date)object);
    if (object instanceof byte[]) return elementWithData((byte[])object);
    if (object instanceof Map) return elementWithDict((Map)object);
    if (object instanceof List) return elementWithArray((List)object);

    throw new IOException("Cannot save element: " + object + "(class=" + object.getClass() + ")");
  }

  @NotNull
  protected Element elementWithString(@NotNull String value) {
    return elementWithText("string", value);
  }

  @NotNull
  protected Element elementWithBoolean(@NotNull final Boolean value) {
    // This yields an empty element, <true/> or <false/>, once write has removed the space before
    // "/>".
    return new Element(value.toString()); // "true" or "false"
  }
  
  @NotNull
  protected abstract Element elementWithNumber(@NotNull final Number value);

  @NotNull
  protected Element elementWithDate(@NotNull final Date value) {
    return elementWithText("date", Plist.XCODE_DATE_FORMAT.format(value));
  }
  
  @NotNull
  protected Element elementWithData(@NotNull final byte[] value) {
    // The bytes are encoded as a single base64 string inside the data element.
    return elementWithText("data", DatatypeConverter.printBase64Binary(value));
  }

  @NotNull
  protected Element elementWithArray(@NotNull final List value) throws IOException {
    final Element result = new Element("array");
    for (Object each : value) {
      result.addContent(elementWithObject(each));
    }
    return result;
  }
  
  @NotNull
  protected Element elementWithDict(@NotNull final Map map) throws IOException {
    final Element result = new Element("dict");
    // Keys come out in the map's own iteration order and are converted with String.valueOf, so a
    // non-string key such as 42 is written as <key>42</key>.
    for (Object eachKey : map.keySet()) {
      final Object eachValue = map.get(eachKey);
      if (eachValue != null) { // entries with null values are skipped
        result.addContent(elementWithText("key", String.valueOf(eachKey)));
        result.addContent(elementWithObject(eachValue));
      }
    }
    return result;
  }
  
  @NotNull
  protected Element elementWithText(@NotNull final String elementName, @NotNull final String value) {
    final Element result = new Element(elementName);
    result.setText(value);
    return result;
  }

  private static final class XcodePlistXmlWriter extends PlistXmlWriter {
    @Override
    @NotNull
    protected Element elementWithNumber(@NotNull final Number value) {
      if (value instanceof Float || value instanceof Double) {
        // The US symbols keep '.' as the decimal separator whatever the default locale is. The
        // pattern has no exponent and at most 16 fraction digits, so 2.0 gives "2", 1.5 gives
        // "1.5" and 1e20 gives twenty-one digits.
        final DecimalFormat format = new DecimalFormat("0.################", new DecimalFormatSymbols(Locale.US));
        return elementWithText("real", format.format(value));
      }
      else {
        // Any Number other than Float or Double lands here, and its toString text is used
        // unchanged.
        return elementWithText("integer", value.toString());
      }
    }
  }

  private static final class VisualStudioPlistXmlWriter extends PlistXmlWriter {
    @Override
    @NotNull
    protected Element elementWithNumber(@NotNull final Number value) {
      if (value instanceof Float || value instanceof Double) {
        // Here toString is used unchanged, so 2.0 is written as "2.0" and 1e20 as "1.0E20", unlike
        // the Xcode writer.
        return elementWithText("real", value.toString());
      }
      else {
        return elementWithText("integer", value.toString());
      }
    }
  }
}
