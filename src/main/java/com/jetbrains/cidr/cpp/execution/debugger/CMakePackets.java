/*
 * Models the messages sent to and from CMake's debug server and turns them into and out of bytes.
 * An outgoing packet overrides writePayload, and writeToStream puts the header in front of that
 * body. Incoming bytes are wrapped in Payload, whose readers take ints, strings, string lists and
 * enum ordinals one after another, and throw CMakeParsePacketException when the bytes run out. The
 * static read methods build the matching Sc packet from a Payload, field by field, in the order
 * they sit on the wire. Each reader must take its fields in exactly that order, or every later
 * field is misread.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.CMakeExpressionType;
import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.CMakePacketType;
import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.CMakeTargetStopReason;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The packets of the CMake debug server's protocol and their encoding. A packet is an 8-byte
 * header (its type, then the size of its payload) and the payload. Ints are 32-bit little-endian;
 * a string is its UTF-8 length (-1 for none) and its bytes; a list is its size and its items.
 */
public final class CMakePackets {
  private CMakePackets() {
  }

  /** Reads exactly {@code size} bytes; the stream ending first is an {@link EOFException}. */
  static byte @NotNull [] readFully(@NotNull InputStream in, int size) throws IOException {
    byte[] result = new byte[size];
    int read = 0;
    // The loop is needed because InputStream.read may return fewer bytes than asked for. For
    // example, size 8 served as 5 then 3 bytes ends with read at 8. A size of 0 returns an empty
    // array without reading.
    while (read < size) {
      int count = in.read(result, read, size - read);
      // A negative count means the stream has ended; the message gives the progress, such as
      // "after 5 of 8 bytes".
      if (count < 0) throw new EOFException("Stream ended after " + read + " of " + size + " bytes");
      read += count;
    }
    return result;
  }

  /** The bytes of a header or of a packet's payload, read in order. */
  static final class Payload {
    /**
     * The packet type as an int, kept only so that error messages can name the packet.
     */
    private final int myPacketType;
    private final ByteBuffer myData;

    Payload(byte @NotNull [] data) {
      // Without a type the payload is tagged with Invalid's ordinal 0, and errors then print
      // "Invalid".
      this(CMakePacketType.Invalid.ordinal(), data);
    }

    Payload(int packetType, byte @NotNull [] data) {
      myPacketType = packetType;
      // Little-endian to match PayloadWriter. The buffer's position moves forward with each read,
      // which is what makes the readers sequential.
      myData = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    int readInt() throws CMakeParsePacketException {
      // Checking the remaining bytes first turns a short payload into a parse error instead of a
      // BufferUnderflowException.
      if (myData.remaining() < 4) throw error("an int");
      return myData.getInt();
    }

    @Nullable
    String readString() throws CMakeParsePacketException {
      int length = readInt();
      // Any negative length, such as the -1 that writeString writes for null, reads back as null;
      // a length of 0 gives the empty string.
      if (length < 0) return null;
      // For example, a length of 10 with only 6 bytes left throws with "a string of 10 bytes".
      if (myData.remaining() < length) throw error("a string of " + length + " bytes");
      byte[] bytes = new byte[length];
      // get moves the position past the string's bytes, so the next read starts at the following
      // field.
      myData.get(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    }

    @NotNull
    List<String> readStrings() throws CMakeParsePacketException {
      int count = readInt();
      List<String> result = new ArrayList<>();
      // A count of 0 or less gives an empty list; single items may be null when their length is
      // negative.
      for (int i = 0; i < count; i++) result.add(readString());
      return result;
    }

    <E extends Enum<E>> @NotNull E readEnum(@NotNull Class<E> enumClass) throws CMakeParsePacketException {
      // The int is the constant's ordinal, so each enum's declaration order must match CMake's
      // numbering. For CMakeTargetStopReason, 2 reads as StepComplete, and 5 is outside its five
      // constants and throws.
      int ordinal = readInt();
      E[] values = enumClass.getEnumConstants();
      if (ordinal < 0 || ordinal >= values.length) throw error("a " + enumClass.getSimpleName() + " (got " + ordinal + ")");
      return values[ordinal];
    }

    private @NotNull CMakeParsePacketException error(@NotNull String expected) {
      // A known ordinal is shown by its name and any other value as a number, so a payload with an
      // odd type still gives a readable message.
      String what = myPacketType >= 0 && myPacketType < CMakePacketType.values().length
                    ? CMakePacketType.values()[myPacketType].name() : String.valueOf(myPacketType);
      // The payload text comes from toString, which covers the whole backing array, not just the
      // bytes still unread.
      return new CMakeParsePacketException("Packet " + what + " ends where " + expected + " was expected", toString());
    }

    /** The payload's bytes in hex. */
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      byte[] data = myData.array();
      // %02x prints each signed byte as two lowercase hex digits, so the byte -1 becomes "ff".
      for (byte each : data) result.append(String.format("%02x", each));
      return result.toString();
    }
  }

  /** The payload of a packet being written, in the encoding {@link Payload} reads. */
  private static final class PayloadWriter {
    /**
     * Holds the encoded bytes; writeToStream reads them straight from this field.
     */
    private final ByteArrayOutputStream myBytes = new ByteArrayOutputStream();

    PayloadWriter writeInt(int value) {
      // Each int becomes four little-endian bytes; for example, 1 is written as 01 00 00 00, the
      // layout Payload.readInt expects.
      myBytes.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
      return this;
    }

    PayloadWriter writeString(@Nullable String value) {
      // Null is written as length -1 with no bytes after it, which readString turns back into
      // null.
      if (value == null) return writeInt(-1);
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      // The length counts UTF-8 bytes, not chars: "ä" is one char but is sent with length 2.
      writeInt(bytes.length);
      myBytes.writeBytes(bytes);
      return this;
    }
  }

  /** A packet that could not be read; the payload is what was read of it, in hex. */
  static final class CMakeParsePacketException extends Exception {
    /**
     * Null when the exception wraps a cause instead of a payload.
     */
    private final @Nullable String myPayload;

    CMakeParsePacketException(@NotNull String message, @Nullable String payload) {
      super(message);
      myPayload = payload;
    }

    CMakeParsePacketException(@NotNull String message, @NotNull Throwable cause) {
      super(message, cause);
      myPayload = null;
    }

    @Nullable
    String getPayload() {
      return myPayload;
    }
  }

  /** A packet of either direction; one the IDE sends writes its payload in {@link #writePayload}. */
  static class CMakePacket {
    final @NotNull CMakePacketType type;

    CMakePacket(@NotNull CMakePacketType type) {
      this.type = type;
    }

    /**
     * Empty by default, so packets without fields send just a header with size 0.
     */
    void writePayload(@NotNull PayloadWriter payload) {
    }

    /** Writes the header and the payload. */
    final void writeToStream(@NotNull OutputStream out) throws IOException {
      PayloadWriter payload = new PayloadWriter();
      // The body is encoded first because the header has to carry its length.
      writePayload(payload);
      byte[] body = payload.myBytes.toByteArray();
      // The header is two little-endian ints: the type's ordinal, then the body length. For a
      // csHandshake whose token is 36 bytes, the body is 40 bytes (a 4-byte length plus 36 bytes),
      // and the header is 2 then 40.
      out.write(new PayloadWriter().writeInt(type.ordinal()).writeInt(body.length).myBytes.toByteArray());
      out.write(body);
    }

    @Override
    public String toString() {
      // Only the type's name; subclasses that have fields add them after it.
      return type.name();
    }
  }

  /** One frame of CMake's stack: the command being run (function, file and 1-based line) and its arguments. */
  static final class CMakeBacktraceEntry {
    final int frameId;
    final @Nullable String function;
    final @Nullable String file;
    final int line1;
    final @NotNull List<String> args;

    CMakeBacktraceEntry(int frameId, @Nullable String function, @Nullable String file, int line1, @NotNull List<String> args) {
      this.frameId = frameId;
      this.function = function;
      this.file = file;
      this.line1 = line1;
      this.args = args;
    }

    @Override
    public String toString() {
      return frameId + ":" + file + ":" + line1 + ":" + function + args;
    }
  }

  /** A variable with its value (null when unset) and the 1-based line where it was set. */
  static final class CMakeVarValue {
    final @NotNull String varName;
    final @Nullable String varValue;
    final int line1;

    CMakeVarValue(@NotNull String varName, @Nullable String varValue, int line1) {
      this.varName = varName;
      this.varValue = varValue;
      this.line1 = line1;
    }

    @Override
    public String toString() {
      // For example "FOO=bar@12"; an unset value prints as "null".
      return varName + "=" + varValue + "@" + line1;
    }
  }

  // IDE to CMake

  static final class CMakePacketCsHandshake extends CMakePacket {
    final @Nullable String debugToken;

    CMakePacketCsHandshake(@Nullable String debugToken) {
      super(CMakePacketType.csHandshake);
      this.debugToken = debugToken;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      // A null token goes out as length -1 with no bytes.
      payload.writeString(debugToken);
    }
  }

  static final class CMakePacketCsContinue extends CMakePacket {
    CMakePacketCsContinue() {
      super(CMakePacketType.csContinue);
    }
  }

  static final class CMakePacketCsStepIn extends CMakePacket {
    CMakePacketCsStepIn() {
      super(CMakePacketType.csStepIn);
    }
  }

  static final class CMakePacketCsStepOut extends CMakePacket {
    CMakePacketCsStepOut() {
      super(CMakePacketType.csStepOut);
    }
  }

  static final class CMakePacketCsStepOver extends CMakePacket {
    CMakePacketCsStepOver() {
      super(CMakePacketType.csStepOver);
    }
  }

  static final class CMakePacketCsBreakIn extends CMakePacket {
    CMakePacketCsBreakIn() {
      super(CMakePacketType.csBreakIn);
    }
  }

  static final class CMakePacketCsTerminate extends CMakePacket {
    CMakePacketCsTerminate() {
      super(CMakePacketType.csTerminate);
    }
  }

  /** A breakpoint at a 1-based line of a file. */
  static final class CMakePacketCsCreateBreakpoint extends CMakePacket {
    final @NotNull String file;
    final int line1;

    CMakePacketCsCreateBreakpoint(@NotNull String file, int line1) {
      super(CMakePacketType.csCreateBreakpoint);
      this.file = file;
      this.line1 = line1;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      // Written as the file string, then the line int.
      payload.writeString(file).writeInt(line1);
    }

    @Override
    public String toString() {
      return super.toString() + " " + file + ":" + line1;
    }
  }

  static final class CMakePacketCsDeleteBreakpoint extends CMakePacket {
    final int breakpointId;

    CMakePacketCsDeleteBreakpoint(int breakpointId) {
      super(CMakePacketType.csDeleteBreakpoint);
      this.breakpointId = breakpointId;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      payload.writeInt(breakpointId);
    }
  }

  /** An expression to evaluate in a frame. */
  static final class CMakePacketCsCreateExpression extends CMakePacket {
    final int frameId;
    final @NotNull String expression;

    CMakePacketCsCreateExpression(int frameId, @NotNull String expression) {
      super(CMakePacketType.csCreateExpression);
      this.frameId = frameId;
      this.expression = expression;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      // Written as the frame id, then the expression text.
      payload.writeInt(frameId).writeString(expression);
    }

    @Override
    public String toString() {
      return super.toString() + " " + frameId + ":" + expression;
    }
  }

  static final class CMakePacketCsQueryExpressionChildren extends CMakePacket {
    final int exprId;

    CMakePacketCsQueryExpressionChildren(int exprId) {
      super(CMakePacketType.csQueryExpressionChildren);
      this.exprId = exprId;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      // The id comes from an earlier scExpressionCreated, which is where that id is given for
      // asking an expression's children.
      payload.writeInt(exprId);
    }
  }

  /** Asks for the variables written in a frame, up to a 1-based line, at the given depth of scopes. */
  static final class CMakePacketCsVarsIn extends CMakePacket {
    final int frameId;
    final int depth;
    final int line1;

    CMakePacketCsVarsIn(int frameId, int depth, int line1) {
      super(CMakePacketType.csVarsIn);
      this.frameId = frameId;
      this.depth = depth;
      this.line1 = line1;
    }

    @Override
    void writePayload(@NotNull PayloadWriter payload) {
      // Three ints in the order frame, depth, line: 12 bytes in all.
      payload.writeInt(frameId).writeInt(depth).writeInt(line1);
    }
  }

  // CMake to IDE

  static final class CMakePacketScHandshake extends CMakePacket {
    /**
     * Only stored; nothing in this class compares it with any expected version.
     */
    final int protocolVersion;

    CMakePacketScHandshake(int protocolVersion) {
      super(CMakePacketType.scHandshake);
      this.protocolVersion = protocolVersion;
    }
  }

  /** Where and why CMake stopped; the argument is the breakpoint id, or the error text of an exception stop. */
  static final class CMakePacketScTargetStopped extends CMakePacket {
    final @NotNull CMakeTargetStopReason stopReason;
    final int intArg;
    final @Nullable String strArg;
    final @NotNull List<CMakeBacktraceEntry> backtrace;

    CMakePacketScTargetStopped(@NotNull CMakeTargetStopReason stopReason, int intArg, @Nullable String strArg,
                               @NotNull List<CMakeBacktraceEntry> backtrace) {
      super(CMakePacketType.scTargetStopped);
      this.stopReason = stopReason;
      this.intArg = intArg;
      this.strArg = strArg;
      this.backtrace = backtrace;
    }

    @Override
    public String toString() {
      return super.toString() + " " + stopReason + " " + intArg + " " + strArg + " " + backtrace;
    }
  }

  /** An evaluated expression: its id for asking its children, its name, kind, value and number of children. */
  static final class CMakePacketScExpressionCreated extends CMakePacket {
    final int exprId;
    final @NotNull String name;
    final @NotNull CMakeExpressionType exprType;
    /**
     * Kept as a raw int; for a Target expression it is a CMakeTargetType ordinal.
     */
    final int exprSubType;
    final @Nullable String value;
    final int childCount;

    CMakePacketScExpressionCreated(int exprId, @NotNull String name, @NotNull CMakeExpressionType exprType, int exprSubType,
                                   @Nullable String value, int childCount) {
      super(CMakePacketType.scExpressionCreated);
      this.exprId = exprId;
      this.name = name;
      this.exprType = exprType;
      this.exprSubType = exprSubType;
      this.value = value;
      this.childCount = childCount;
    }

    @Override
    public String toString() {
      return super.toString() + " " + exprId + ":" + name + "=" + value;
    }
  }

  static final class CMakePacketScExpressionChildrenQueried extends CMakePacket {
    private final @NotNull List<CMakePacketScExpressionCreated> myChildren;

    CMakePacketScExpressionChildrenQueried(@NotNull List<CMakePacketScExpressionCreated> children) {
      super(CMakePacketType.scExpressionChildrenQueried);
      myChildren = children;
    }

    /** The children, in a list the caller may reorder. */
    @NotNull
    List<CMakePacketScExpressionCreated> getChildren() {
      // Returns the list that was passed in, not a copy, so sorting it changes what later calls
      // return.
      return myChildren;
    }
  }

  static final class CMakePacketScError extends CMakePacket {
    final @Nullable String details;

    CMakePacketScError(@Nullable String details) {
      super(CMakePacketType.scError);
      this.details = details;
    }

    @Override
    public String toString() {
      return super.toString() + " " + details;
    }
  }

  static final class CMakePacketDebugMessage extends CMakePacket {
    final @Nullable String message;

    CMakePacketDebugMessage(@Nullable String message) {
      super(CMakePacketType.scDebugMessage);
      this.message = message;
    }
  }

  static final class CMakePacketScBreakpointCreated extends CMakePacket {
    final int breakpointId;

    CMakePacketScBreakpointCreated(int breakpointId) {
      super(CMakePacketType.scBreakpointCreated);
      this.breakpointId = breakpointId;
    }
  }

  static final class CMakePacketScBreakpointUpdated extends CMakePacket {
    CMakePacketScBreakpointUpdated() {
      super(CMakePacketType.scBreakpointUpdated);
    }
  }

  static final class CMakePacketScTargetRunning extends CMakePacket {
    CMakePacketScTargetRunning() {
      super(CMakePacketType.scTargetRunning);
    }
  }

  static final class CMakePacketScTargetExited extends CMakePacket {
    final int exitCode;

    CMakePacketScTargetExited(int exitCode) {
      super(CMakePacketType.scTargetExited);
      this.exitCode = exitCode;
    }
  }

  static final class CMakePacketScVarsOut extends CMakePacket {
    final @NotNull List<CMakeVarValue> vars;

    CMakePacketScVarsOut(@NotNull List<CMakeVarValue> vars) {
      super(CMakePacketType.scVarsOut);
      this.vars = vars;
    }
  }

  // Readers of the packets CMake sends, each from its payload

  static @NotNull CMakePacketScHandshake readHandshake(@NotNull Payload payload) throws CMakeParsePacketException {
    // Only the version int is read; any bytes left after it are not checked.
    return new CMakePacketScHandshake(payload.readInt());
  }

  static @NotNull CMakePacketScTargetStopped readTargetStopped(@NotNull Payload payload) throws CMakeParsePacketException {
    // The wire order is: reason, int argument, string argument, frame count, then for each frame
    // its id, function, file, line and argument list. For example, a breakpoint stop with id 3 and
    // one frame reads ordinal 1, then 3, then a string, then 1, then the single frame.
    CMakeTargetStopReason stopReason = payload.readEnum(CMakeTargetStopReason.class);
    int intArg = payload.readInt();
    String strArg = payload.readString();
    // A count of 0 or less gives an empty backtrace.
    int count = payload.readInt();
    List<CMakeBacktraceEntry> backtrace = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      int frameId = payload.readInt();
      String function = payload.readString();
      String file = payload.readString();
      int line1 = payload.readInt();
      backtrace.add(new CMakeBacktraceEntry(frameId, function, file, line1, payload.readStrings()));
    }
    return new CMakePacketScTargetStopped(stopReason, intArg, strArg, backtrace);
  }

  static @NotNull CMakePacketScExpressionCreated readScExpressionCreated(@NotNull Payload payload) throws CMakeParsePacketException {
    int exprId = payload.readInt();
    String name = payload.readString();
    CMakeExpressionType exprType = payload.readEnum(CMakeExpressionType.class);
    int exprSubType = payload.readInt();
    String value = payload.readString();
    int childCount = payload.readInt();
    // A null name becomes the empty string so that the field stays non-null; the value may stay
    // null.
    return new CMakePacketScExpressionCreated(exprId, name == null ? "" : name, exprType, exprSubType, value, childCount);
  }

  static @NotNull CMakePacketScExpressionChildrenQueried readScExpressionChildrenQueried(@NotNull Payload payload)
    throws CMakeParsePacketException {
    int count = payload.readInt();
    List<CMakePacketScExpressionCreated> children = new ArrayList<>();
    // Each child is laid out exactly as one scExpressionCreated payload, and the children follow
    // one another with no separator.
    for (int i = 0; i < count; i++) children.add(readScExpressionCreated(payload));
    return new CMakePacketScExpressionChildrenQueried(children);
  }

  static @NotNull CMakePacketScError readScError(@NotNull Payload payload) throws CMakeParsePacketException {
    // The details are null when CMake sends length -1.
    return new CMakePacketScError(payload.readString());
  }

  static @NotNull CMakePacketDebugMessage readDebugMessage(@NotNull Payload payload) throws CMakeParsePacketException {
    return new CMakePacketDebugMessage(payload.readString());
  }

  static @NotNull CMakePacketScBreakpointCreated readBreakpointCreated(@NotNull Payload payload) throws CMakeParsePacketException {
    return new CMakePacketScBreakpointCreated(payload.readInt());
  }

  static @NotNull CMakePacketScBreakpointUpdated readBreakpointUpdated() {
    // This packet, like scTargetRunning, has no fields, so its reader takes no payload.
    return new CMakePacketScBreakpointUpdated();
  }

  static @NotNull CMakePacketScTargetRunning readTargetRunning() {
    return new CMakePacketScTargetRunning();
  }

  static @NotNull CMakePacketScTargetExited readTargetExited(@NotNull Payload payload) throws CMakeParsePacketException {
    // The exit code is a single int.
    return new CMakePacketScTargetExited(payload.readInt());
  }

  static @NotNull CMakePacketScVarsOut readVarsOut(@NotNull Payload payload) throws CMakeParsePacketException {
    int count = payload.readInt();
    List<CMakeVarValue> vars = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      String name = payload.readString();
      String value = payload.readString();
      // For each variable the order is name, value, then line; a null name becomes the empty
      // string, as for expressions.
      vars.add(new CMakeVarValue(name == null ? "" : name, value, payload.readInt()));
    }
    return new CMakePacketScVarsOut(vars);
  }

  /** A packet of a type the IDE does not read: only its type is kept. */
  static @NotNull CMakePacket readGenericPacket(int packetType, @NotNull Payload payload) {
    // The type int is used as a CMakePacketType ordinal, and the payload is not read.
    return new CMakePacket(CMakePacketType.values()[packetType]);
  }
}
