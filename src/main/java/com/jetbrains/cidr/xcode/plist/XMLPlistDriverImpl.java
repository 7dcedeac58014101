/*
 * Converts XML property lists to and from in-memory values. Reading starts at doRead, which takes
 * the root from an ElementLoader and requires it to be named plist. It then descends through
 * readValue, which passes dict and array elements to readDict and readArray and leaf elements to
 * readBasicValue. Subclasses choose the dictionary type through createDict. Writing goes the other
 * way: the static elementWithObject builds a JDOM tree recursively from strings, booleans,
 * numbers, dates, byte arrays, maps and lists.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.SpecParsingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XMLPlistDriverImpl<T extends Dictionary> {
  public interface ElementLoader {
    @Nullable
    Element loadElement() throws JDOMException, IOException;
  }

  @NotNull
  public T doRead(@NotNull ElementLoader loader) throws IOException, InvalidSpecException {
    // The cast holds because, with fixArray true, a top-level array is folded into a dictionary,
    // so every return path yields a T.
    return (T)doRead(loader, true);
  }

  @NotNull
  public Object doRead(@NotNull ElementLoader loader, boolean fixArray)
    throws IOException, InvalidSpecException {
    try {
      final Element root = loader.loadElement();
      // A loader that returns null gives an empty dictionary instead of an error.
      if (root == null) return createDict();

      if (!"plist".equals(root.getName())) {
        throw new SpecParsingException("Unknown xml format. Root element is '" + root.getName() + "'");
      }

      // If the root has both a dict and an array child, the dict is read; with neither, an empty
      // dictionary is returned.
      final Element dictNode = root.getChild("dict");
      if (dictNode != null) {
        return readDict("", dictNode);
      }

      final Element arrayNode = root.getChild("array");
      if (arrayNode != null) {

        //array at the first level treat as dictionary with each element have key "Item(i)"
        if (fixArray) {
          final T result = createDict();
          List<Object> arrayData = readArray("", arrayNode);
          for (int i = 0; i < arrayData.size(); i++) {
            // The keys have no parentheses, so a three-item array becomes Item0, Item1 and Item2.
            result.put("Item" + i, arrayData.get(i));
          }
          return result;
        }
        else {
          return readArray("", arrayNode);
        }
      }

      return createDict();
    }
    catch (JDOMException e) {
      // Parse failures from JDOM are rewrapped as SpecParsingException, so JDOMException never
      // escapes this method.
      throw new SpecParsingException(e);
    }
  }

  @NotNull
  protected abstract T createDict();

  @Nullable
  protected Object readValue(@NotNull @NonNls String key, @NotNull Element valueElement) {
    @NonNls final String type = valueElement.getName();

    if ("dict".equals(type)) return readDict(key, valueElement);

    if ("array".equals(type)) return readArray(key, valueElement);

    // Element names not handled in readBasicValue give null, which readDict and readArray then
    // drop.
    return readBasicValue(type, valueElement);
  }

  @Nullable
  protected Object readBasicValue(@NotNull @NonNls String type, @NotNull Element valueElement) {
    switch (type) {
      case "string":
        return valueElement.getValue();
      case "true":
        return Boolean.TRUE;
      case "false":
        return Boolean.FALSE;
      case "integer":
        // Text that is not a valid long throws NumberFormatException, and doRead does not catch
        // it.
        return Long.parseLong(valueElement.getValue());
      case "real":
        return Double.parseDouble(valueElement.getValue());
      case "date":
        return Plist.parseDate(valueElement.getValue());
      case "data":
        // Line breaks and indentation inside a data block are removed, because every character
        // outside the Base64 alphabet is stripped before decoding.
        final String clearValue = valueElement.getValue().replaceAll("[^A-Za-z0-9+=/]", "");
        return Base64.getDecoder().decode(clearValue);
    }
    return null;
  }

  @NotNull
  protected T readDict(@NotNull @NonNls String key, @NotNull Element dictElement) {
    T result = createDict();
    List children = dictElement.getChildren();

    for (int i = 0; i < children.size(); i++) {
      Object keyChild = children.get(i);
      if ((keyChild instanceof Element) && "key".equals(((Element)keyChild).getName())) {
        String attrKey = ((Element)keyChild).getValue();
        // The value is taken to be the child right after its key; the pre-increment also keeps the
        // loop from reading that value again as a key.
        Object valueChild = children.get(++i);
        if (valueChild instanceof Element) {
          Object attrValue = readValue(attrKey, (Element)valueChild);
          // A null value, from an unrecognised type, leaves the key out of the dictionary.
          if (attrValue != null) {
            result.setAttribute(attrKey, attrValue);
          }
        }
      }
    }

    return result;
  }

  private List<Object> readArray(@NotNull @NonNls String key, @NotNull Element valueElement) {
    final List<Object> result = new ArrayList<>();

    // Each child is read with the array's own key, and null results are skipped, so the list can
    // be shorter than the number of child elements.
    for (final Element element : (List<Element>)valueElement.getChildren()) {
      final Object val = readValue(key, element);
      if (val != null) result.add(val);
    }

    return result;
  }

  @NotNull
  public static Element elementWithObject(@NotNull Object object) throws IOException {
    if (object instanceof String) return elementWithString((String)object);
    if (object instanceof Boolean) return elementWithBoolean((Boolean)object);
    if (object instanceof Number) return elementWithNumber((Number)object);
    if (object instanceof Date) return elementWithDate((Date)object);
    if (object instanceof byte[]) return elementWithData((byte[])object);
    // Any object that matches none of these checks, such as a Character, ends in an IOException.
    if (object instanceof Map) return elementWithDict((Map)object);
    if (object instanceof List) return elementWithArray((List)object);
    else throw new IOException("Cannot save element: " + object + "(class=" + object.getClass() + ")");
  }

  @NotNull
  private static Element elementWithString(@NotNull String value) {
    return elementWithText("string", value);
  }

  @NotNull
  private static Element elementWithBoolean(@NotNull Boolean value) {
    return new Element(value == Boolean.TRUE ? "true" : "false");
  }

  @NotNull
  private static Element elementWithNumber(@NotNull Number value) {
    // Only Float and Double become real; any other Number, for example 42L, is written with
    // toString, giving <integer>42</integer>.
    final String type = (value instanceof Float) || (value instanceof Double) ? "real" : "integer";
    return elementWithText(type, value.toString());
  }

  @NotNull
  private static Element elementWithDate(@NotNull Date value) {
    // This uses the same Plist format class that parseDate reads on the way in.
    return elementWithText("date", Plist.XCODE_DATE_FORMAT.format(value));
  }

  @NotNull
  private static Element elementWithData(@NotNull byte[] value) {
    return elementWithText("data", DatatypeConverter.printBase64Binary(value));
  }

  @NotNull
  private static Element elementWithArray(@NotNull List value) throws IOException {
    final Element arrayElement = new Element("array");
    for (Object object : value) {
      // Recursing through elementWithObject lets arrays and dictionaries nest to any depth.
      arrayElement.addContent(elementWithObject(object));
    }
    return arrayElement;
  }

  @NotNull
  private static Element elementWithDict(@NotNull Map map) throws IOException {
    final Element dictElement = new Element("dict");
    for (Object key : map.keySet()) {
      final Object value = map.get(key);
      // A key whose value is null is skipped entirely, so no key element is written without a
      // value after it.
      if (value == null) continue;

      // Keys that are not strings are written with String.valueOf.
      dictElement.addContent(elementWithText("key", String.valueOf(key)));
      dictElement.addContent(elementWithObject(value));
    }
    return dictElement;
  }

  @NotNull
  private static Element elementWithText(@NotNull String elementName, @NotNull String value) {
    final Element keyElement = new Element(elementName);
    keyElement.setText(value);
    return keyElement;
  }
}
