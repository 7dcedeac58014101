package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.SpecParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the old ASCII (OpenStep) property lists: {@code { key = value; }}, {@code ( a, b )},
 * quoted or bare strings, {@code <hex data>} and comments. Writing is done in XML.
 */
public final class AsciiPlistDriver extends PlistDriverBase {
  @Override
  @NotNull
  public Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    Object root = parse(text);
    if (root instanceof Plist) return (Plist)root;
    if (root instanceof List<?> list) {
      // as in XML plists, a root array becomes a dictionary with keys Item0, Item1, ...
      Plist result = new Plist();
      for (int i = 0; i < list.size(); i++) {
        result.put("Item" + i, list.get(i));
      }
      return result;
    }
    throw new SpecParsingException("The root of an ASCII plist must be a dictionary or an array");
  }

  @Override
  public void write(@NotNull Plist plist, @NotNull OutputStream stream) throws IOException {
    new XMLPlistDriver().write(plist, stream);
  }

  /**
   * The value the text holds: a Plist for a dictionary, a List for an array, a String, or byte[].
   */
  @NotNull
  public static Object parse(@NotNull String text) throws SpecParsingException {
    Parser parser = new Parser(text);
    Object result = parser.readValue();
    parser.skipBlanks();
    if (parser.myPos < text.length()) parser.fail("Unexpected text after the root value");
    return result;
  }

  private static final class Parser {
    private final String myText;
    private int myPos;

    Parser(String text) {
      myText = text;
      myPos = text.startsWith("\uFEFF") ? 1 : 0;
    }

    void fail(String message) throws SpecParsingException {
      throw new SpecParsingException(message + " at offset " + myPos);
    }

    void skipBlanks() throws SpecParsingException {
      while (myPos < myText.length()) {
        char c = myText.charAt(myPos);
        if (Character.isWhitespace(c)) {
          myPos++;
        }
        else if (myText.startsWith("//", myPos)) {
          int end = myText.indexOf('\n', myPos);
          myPos = end < 0 ? myText.length() : end + 1;
        }
        else if (myText.startsWith("/*", myPos)) {
          int end = myText.indexOf("*/", myPos + 2);
          if (end < 0) fail("Unterminated comment");
          myPos = end + 2;
        }
        else {
          return;
        }
      }
    }

    char peek() throws SpecParsingException {
      skipBlanks();
      if (myPos >= myText.length()) fail("Unexpected end of text");
      return myText.charAt(myPos);
    }

    void expect(char c) throws SpecParsingException {
      if (peek() != c) fail("'" + c + "' expected");
      myPos++;
    }

    Object readValue() throws SpecParsingException {
      char c = peek();
      switch (c) {
        case '{':
          return readDict();
        case '(':
          return readArray();
        case '<':
          return readData();
        case '"':
        case '\'':
          return readQuoted(c);
        default:
          return readBare();
      }
    }

    Plist readDict() throws SpecParsingException {
      expect('{');
      Plist result = new Plist();
      while (peek() != '}') {
        Object key = readValue();
        if (!(key instanceof String)) fail("Dictionary key must be a string");
        expect('=');
        Object value = readValue();
        result.setAttribute((String)key, value);
        expect(';');
      }
      myPos++;
      return result;
    }

    List<Object> readArray() throws SpecParsingException {
      expect('(');
      List<Object> result = new ArrayList<>();
      while (peek() != ')') {
        result.add(readValue());
        if (peek() == ',') {
          myPos++;
        }
        else if (peek() != ')') {
          fail("',' or ')' expected");
        }
      }
      myPos++;
      return result;
    }

    byte[] readData() throws SpecParsingException {
      expect('<');
      int end = myText.indexOf('>', myPos);
      if (end < 0) fail("Unterminated data");
      String hex = myText.substring(myPos, end).replaceAll("\\s", "");
      if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) fail("Bad hex data");
      byte[] result = new byte[hex.length() / 2];
      for (int i = 0; i < result.length; i++) {
        result[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      myPos = end + 1;
      return result;
    }

    String readQuoted(char quote) throws SpecParsingException {
      myPos++;
      StringBuilder result = new StringBuilder();
      while (true) {
        if (myPos >= myText.length()) fail("Unterminated string");
        char c = myText.charAt(myPos++);
        if (c == quote) return result.toString();
        if (c != '\\') {
          result.append(c);
          continue;
        }
        if (myPos >= myText.length()) fail("Unterminated string");
        char e = myText.charAt(myPos++);
        switch (e) {
          case 'n' -> result.append('\n');
          case 't' -> result.append('\t');
          case 'r' -> result.append('\r');
          case 'a' -> result.append('\u0007');
          case 'b' -> result.append('\b');
          case 'f' -> result.append('\f');
          case 'v' -> result.append('\u000B');
          case 'U', 'u' -> {
            int end = Math.min(myPos + 4, myText.length());
            if (!myText.substring(myPos, end).matches("[0-9A-Fa-f]{4}")) fail("Bad unicode escape");
            result.append((char)Integer.parseInt(myText.substring(myPos, end), 16));
            myPos = end;
          }
          default -> {
            if (e >= '0' && e <= '7') {
              int start = myPos - 1;
              int end = start;
              while (end < myText.length() && end < start + 3 && myText.charAt(end) >= '0' && myText.charAt(end) <= '7') end++;
              result.append((char)Integer.parseInt(myText.substring(start, end), 8));
              myPos = end;
            }
            else {
              result.append(e);
            }
          }
        }
      }
    }

    String readBare() throws SpecParsingException {
      int start = myPos;
      while (myPos < myText.length() && isBareChar(myText.charAt(myPos))) myPos++;
      if (start == myPos) fail("Unexpected character '" + myText.charAt(myPos) + "'");
      return myText.substring(start, myPos);
    }

    static boolean isBareChar(char c) {
      return Character.isLetterOrDigit(c) || "_$+/:.-".indexOf(c) >= 0;
    }
  }
}
