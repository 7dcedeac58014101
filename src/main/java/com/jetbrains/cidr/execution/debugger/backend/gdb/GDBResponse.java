/*
 * Turns one line of GDB/MI output into a StreamRecord, ResultRecord or AsyncRecord. parse reads
 * past any leading digits of a token, picks the record kind from the next character and hands the
 * rest of the line to a Parser. The Parser keeps the line and a cursor, pos, that each of its
 * methods moves forward. Results are collected into GDBTuple values that keep their names, and any
 * malformed input ends in a ResponseParseException.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.openapi.util.Pair;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One line of GDB/MI output: a stream record (~console, @target, &amp;log text), a result record ([token]^class,results)
 * or an async record ([token]*exec, +status or =notify class,results).
 */
public abstract class GDBResponse {
  /**
   * Lets result and async records be treated alike; getValue is the class text that
   * Record.toString prints before the results.
   */
  public interface RecordType {
    @NotNull String getValue();
  }

  /**
   * Thrown for every malformed line; Parser.error adds the cursor position and the whole line to
   * the message.
   */
  public static class ResponseParseException extends ExecutionException {
    public ResponseParseException(@NotNull String message) {
      super(message);
    }
  }

  public static final class StreamRecord extends GDBResponse {
    public enum Category { console, target, log }

    @NotNull private final Category myCategory;
    @NotNull private final String myText;

    StreamRecord(@NotNull Category category, @NotNull String text) {
      myCategory = category;
      myText = text;
    }

    @NotNull
    public Category getCategory() {
      return myCategory;
    }

    @NotNull
    public String getText() {
      return myText;
    }

    @Override
    public String toString() {
      return myCategory + " " + myText;
    }
  }

  /**
   * A record that carries results; toString gives, for example, "done{bkpt={...}}", because
   * GDBTuple prints its own braces.
   */
  public abstract static class Record extends GDBResponse {
    @NotNull private final GDBTuple myResultList;

    Record(@NotNull GDBTuple resultList) {
      myResultList = resultList;
    }

    @NotNull
    public abstract RecordType getType();

    @NotNull
    public GDBTuple getResultList() {
      return myResultList;
    }

    @Override
    public String toString() {
      return getType().getValue() + myResultList;
    }
  }

  public static final class ResultRecord extends Record {
    public enum Type implements RecordType {
      /**
       * parse looks up the result class with valueOf, so only these exact lower-case names are
       * accepted after '^'.
       */
      done, running, connected, error, exit, continuing, stepping;

      @Override
      public @NotNull String getValue() {
        return name();
      }
    }

    @NotNull private final Type myType;

    ResultRecord(@NotNull Type type, @NotNull GDBTuple resultList) {
      super(resultList);
      myType = type;
    }

    @Override
    public @NotNull Type getType() {
      return myType;
    }
  }

  public static final class AsyncRecord extends Record {
    public enum Category { exec, status, notify }

    /** The async class ("stopped", "running", "thread-created", ...); MI may add new ones, so it is kept as text. */
    public static final class Type implements RecordType {
      @NotNull private final String myValue;

      Type(@NotNull String value) {
        myValue = value;
      }

      @Override
      public @NotNull String getValue() {
        return myValue;
      }

      /**
       * Types compare by their text, because each AsyncRecord builds a new Type from the class it
       * parsed.
       */
      @Override
      public boolean equals(Object o) {
        return o instanceof Type && ((Type)o).myValue.equals(myValue);
      }

      @Override
      public int hashCode() {
        return myValue.hashCode();
      }

      @Override
      public String toString() {
        return myValue;
      }
    }

    @NotNull private final Category myCategory;
    @NotNull private final Type myType;

    AsyncRecord(@NotNull Category category, @NotNull String asyncClass, @NotNull GDBTuple resultList) {
      super(resultList);
      myCategory = category;
      myType = new Type(asyncClass);
    }

    @NotNull
    public Category getCategory() {
      return myCategory;
    }

    @Override
    public @NotNull Type getType() {
      return myType;
    }
  }

  /** Parses one line of MI output (without its line end). */
  @NotNull
  public static GDBResponse parse(@NotNull String line) throws ResponseParseException {
    Parser p = new Parser(line);
    // The run of leading digits is the record's token; it is read past here and not kept.
    int start = p.pos;
    while (p.pos < line.length() && Character.isDigit(line.charAt(p.pos))) p.pos++;
    boolean hasToken = p.pos > start;
    // An empty line, or one made only of digits, has no kind character.
    if (p.pos >= line.length()) throw new ResponseParseException("Not an MI record: " + line);
    char kind = line.charAt(p.pos++);
    switch (kind) {
      case '~', '@', '&' -> {
        // Only result and async records may carry a token.
        if (hasToken) throw new ResponseParseException("Stream record with a token: " + line);
        StreamRecord.Category category =
          kind == '~' ? StreamRecord.Category.console : kind == '@' ? StreamRecord.Category.target : StreamRecord.Category.log;
        String text = p.cString();
        // A stream record is exactly one C string, so anything after the closing quote is an
        // error.
        p.expectEnd();
        return new StreamRecord(category, text);
      }
      case '^' -> {
        String resultClass = p.word();
        ResultRecord.Type type;
        try {
          // valueOf is case-sensitive; an unknown class such as "Done" is reported as a parse
          // error and does not escape as an IllegalArgumentException.
          type = ResultRecord.Type.valueOf(resultClass);
        }
        catch (IllegalArgumentException e) {
          throw new ResponseParseException("Unknown result class '" + resultClass + "': " + line);
        }
        return new ResultRecord(type, p.results());
      }
      case '*', '+', '=' -> {
        AsyncRecord.Category category =
          kind == '*' ? AsyncRecord.Category.exec : kind == '+' ? AsyncRecord.Category.status : AsyncRecord.Category.notify;
        String asyncClass = p.word();
        return new AsyncRecord(category, asyncClass, p.results());
      }
      default -> throw new ResponseParseException("Not an MI record: " + line);
    }
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    /**
     * Builds the exception and leaves throwing to the caller, so call sites read "throw
     * error(...)".
     */
    private ResponseParseException error(String what) {
      return new ResponseParseException(what + " at " + pos + ": " + s);
    }

    void expectEnd() throws ResponseParseException {
      if (pos != s.length()) throw error("Unexpected text");
    }

    /** A result class, async class or variable name: anything up to ',', '=', a bracket or the end. */
    String word() throws ResponseParseException {
      // For "^done,bkpt={...}" this stops at the comma and returns "done"; an empty name is an
      // error.
      int start = pos;
      while (pos < s.length() && ",={}[]\"".indexOf(s.charAt(pos)) < 0) pos++;
      if (pos == start) throw error("Name expected");
      return s.substring(start, pos);
    }

    /** The ",name=value" results that end a record. */
    GDBTuple results() throws ResponseParseException {
      // Every result must begin with ','; the loop stops only at the end of the line, so leftover
      // text cannot go unnoticed.
      GDBTuple tuple = new GDBTuple();
      while (pos < s.length()) {
        if (s.charAt(pos++) != ',') throw error("',' expected");
        // 0 stands for the end of the line; it is not a quote or bracket, so word() runs and
        // throws "Name expected".
        char c = pos < s.length() ? s.charAt(pos) : 0;
        String name = null;
        // GDB writes the locations of a breakpoint with several locations as unnamed tuples after bkpt={...}.
        if (c != '{' && c != '[' && c != '"') {
          name = word();
          if (pos >= s.length() || s.charAt(pos++) != '=') throw error("'=' expected");
        }
        // The name is null for the unnamed tuples GDB writes after bkpt=.
        tuple.add(name, value());
      }
      return tuple;
    }

    Object value() throws ResponseParseException {
      if (pos >= s.length()) throw error("Value expected");
      char c = s.charAt(pos);
      if (c == '"') return cString();
      if (c == '{') return group('}');
      if (c == '[') return group(']');
      throw error("Value expected");
    }

    /** A tuple {...} or a list [...]: its items are values or name=value results. */
    GDBTuple group(char close) throws ResponseParseException {
      // Skips the opening bracket that value() has already seen.
      pos++;
      GDBTuple tuple = new GDBTuple();
      // Handles {} and [] at once, because the loop below always expects a value.
      if (pos < s.length() && s.charAt(pos) == close) {
        pos++;
        return tuple;
      }
      while (true) {
        String name = null;
        char c = pos < s.length() ? s.charAt(pos) : 0;
        // Items that begin with a quote or a bracket are unnamed values; anything else must be a
        // name=value pair.
        if (c != '"' && c != '{' && c != '[') {
          name = word();
          if (pos >= s.length() || s.charAt(pos++) != '=') throw error("'=' expected");
        }
        Object value = value();
        // In a list, a named item such as [frame={...}] is stored as a Pair so its name stays with
        // it, and GDBTuple.valueAt unwraps it; in a tuple, the name alone is enough.
        tuple.add(name, close == ']' && name != null ? Pair.create(name, value) : value);
        // A group cut off at the end of the line is reported with the bracket that was expected.
        if (pos >= s.length()) throw error("'" + close + "' expected");
        char next = s.charAt(pos++);
        if (next == close) return tuple;
        if (next != ',') throw error("',' or '" + close + "' expected");
      }
    }

    /** A C string in quotes; octal escapes are bytes of UTF-8 text. */
    String cString() throws ResponseParseException {
      if (pos >= s.length() || s.charAt(pos) != '"') throw error("'\"' expected");
      pos++;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while (true) {
        if (pos >= s.length()) throw error("Unterminated string");
        char c = s.charAt(pos++);
        if (c == '"') break;
        if (c != '\\') {
          // Reads a whole code point, so a surrogate pair is copied as one character; pos then
          // moves past its second char.
          int cp = s.codePointAt(pos - 1);
          pos += Character.charCount(cp) - 1;
          // Plain characters are stored as UTF-8 bytes too, so they share one buffer with the byte
          // escapes and the text is decoded once at the end.
          bytes.writeBytes(Character.toString(cp).getBytes(StandardCharsets.UTF_8));
          continue;
        }
        if (pos >= s.length()) throw error("Unterminated escape");
        char e = s.charAt(pos++);
        switch (e) {
          case 'n' -> bytes.write('\n');
          case 't' -> bytes.write('\t');
          case 'r' -> bytes.write('\r');
          case 'f' -> bytes.write('\f');
          case 'b' -> bytes.write('\b');
          case 'a' -> bytes.write(7);
          case 'v' -> bytes.write(11);
          case 'e' -> bytes.write(27);
          default -> {
            if (e >= '0' && e <= '7') {
              int value = e - '0';
              // An octal escape has at most three digits: "\303\251" gives the bytes 0xC3 0xA9,
              // which decode together as "é". A value above 255, such as "\777", keeps only its
              // low eight bits when it is written.
              for (int i = 0; i < 2 && pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '7'; i++) {
                value = value * 8 + (s.charAt(pos++) - '0');
              }
              bytes.write(value);
            }
            else {
              // Any other escaped character stands for itself, as in \" and \\.
              bytes.writeBytes(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
          }
        }
      }
      // Decoding after all bytes are collected joins multi-byte sequences that were split across
      // separate escapes; bytes that are not valid UTF-8 become replacement characters.
      return bytes.toString(StandardCharsets.UTF_8);
    }
  }
}
