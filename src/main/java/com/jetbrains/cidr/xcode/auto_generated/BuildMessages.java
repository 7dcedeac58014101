/*
 * Decodes the protobuf wire bytes of build log messages into plain objects, using hand-written
 * readers instead of generated parsers. Messages.parseFrom is the entry point. Each type's read
 * loops over tags until readTag returns 0, dispatches on the field number and skips unknown
 * fields. Nested messages go through sub, which gives each nested reader its own bounded stream.
 * Getters never return null: absent strings read as empty, numbers as zero, and absent nested
 * messages as a new empty instance, with has methods telling whether a field was present.
 */
package com.jetbrains.cidr.xcode.auto_generated;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The build log messages the Xcode build service sends, read from their protobuf wire form.
 * <pre>
 * message Messages        { repeated Message messages = 1; }
 * message Message         { oneof kind { MessageAppend messageAppend = 1; SectionAppend sectionAppend = 2; SectionClose sectionClose = 3; } }
 * message MessageAppend   { BuildLogMessage buildMessage = 1; BuildLogMessage parentMessage = 2; BuildLogSection parentSection = 3; }
 * message SectionAppend   { BuildLogSection section = 1; BuildLogSection parentSection = 2; }
 * message SectionClose    { BuildLogSection section = 1; }
 * message BuildLogSection { bool isBuildLogRoot = 1; string title = 2; string identifier = 3; int64 type = 4;
 *                           string signature = 5; string xcodeDomainTypeIdentifier = 6; }
 * message BuildLogMessage { string title = 1; string identifier = 2; int64 severity = 3; string documentPath = 4;
 *                           int64 startingLineNumber = 5; int64 startingColumnNumber = 6;
 *                           int64 endingLineNumber = 7; int64 endingColumnNumber = 8; }
 * </pre>
 */
public final class BuildMessages {
  private BuildMessages() {
  }

  /**
   * Reads the varint length prefix and that many bytes, then opens a new stream over just those
   * bytes. Because of this, a nested reader stops at readTag returning 0 at the end of its own
   * bytes, with no pushLimit or popLimit on the outer stream. A bad length or truncated input
   * surfaces as an IOException from readByteArray.
   */
  private static CodedInputStream sub(CodedInputStream in) throws IOException {
    return CodedInputStream.newInstance(in.readByteArray());
  }

  public static final class Messages {
    private final List<Message> myMessages = new ArrayList<>();

    /**
     * The InvalidProtocolBufferException catch must come before the IOException one, since it is a
     * subclass. It passes through unwrapped, while any other IOException is wrapped, so callers
     * handle a single exception type.
     */
    public static Messages parseFrom(byte[] data) throws InvalidProtocolBufferException {
      try {
        return read(CodedInputStream.newInstance(data));
      }
      catch (InvalidProtocolBufferException e) {
        throw e;
      }
      catch (IOException e) {
        throw new InvalidProtocolBufferException(e);
      }
    }

    static Messages read(CodedInputStream in) throws IOException {
      Messages result = new Messages();
      int tag;
      while ((tag = in.readTag()) != 0) {
        // The repeated field 1 appends one Message per occurrence, in wire order; three
        // occurrences give a list of three. Any other field number is skipped, not rejected.
        if (WireFormat.getTagFieldNumber(tag) == 1) result.myMessages.add(Message.read(sub(in)));
        else in.skipField(tag);
      }
      return result;
    }

    /**
     * Returns a read-only view over the internal list, so callers cannot add to or remove from it.
     */
    public List<Message> getMessagesList() {
      return Collections.unmodifiableList(myMessages);
    }
  }

  /**
   * Holds a oneof: after read, at most one of the three fields is non-null.
   */
  public static final class Message {
    private MessageAppend myMessageAppend;
    private SectionAppend mySectionAppend;
    private SectionClose mySectionClose;

    static Message read(CodedInputStream in) throws IOException {
      Message result = new Message();
      int tag;
      while ((tag = in.readTag()) != 0) {
        switch (WireFormat.getTagFieldNumber(tag)) {
          // Clearing before each assignment makes the last oneof member on the wire win. If the
          // bytes carry field 1 and then field 3, only the section close remains and
          // hasMessageAppend is false.
          case 1 -> { result.clear(); result.myMessageAppend = MessageAppend.read(sub(in)); }
          case 2 -> { result.clear(); result.mySectionAppend = SectionAppend.read(sub(in)); }
          case 3 -> { result.clear(); result.mySectionClose = SectionClose.read(sub(in)); }
          default -> in.skipField(tag);
        }
      }
      return result;
    }

    private void clear() {
      myMessageAppend = null;
      mySectionAppend = null;
      mySectionClose = null;
    }

    public boolean hasMessageAppend() { return myMessageAppend != null; }
    /**
     * When absent, a fresh empty instance is returned rather than null, and it is not stored.
     * Check hasMessageAppend first, because getMessageAppend().hasBuildMessage() on a close-only
     * message is simply false.
     */
    public MessageAppend getMessageAppend() { return myMessageAppend != null ? myMessageAppend : new MessageAppend(); }
    public boolean hasSectionAppend() { return mySectionAppend != null; }
    public SectionAppend getSectionAppend() { return mySectionAppend != null ? mySectionAppend : new SectionAppend(); }
    public boolean hasSectionClose() { return mySectionClose != null; }
    public SectionClose getSectionClose() { return mySectionClose != null ? mySectionClose : new SectionClose(); }
  }

  public static final class MessageAppend {
    private BuildLogMessage myBuildMessage;
    private BuildLogMessage myParentMessage;
    private BuildLogSection myParentSection;

    static MessageAppend read(CodedInputStream in) throws IOException {
      MessageAppend result = new MessageAppend();
      int tag;
      while ((tag = in.readTag()) != 0) {
        switch (WireFormat.getTagFieldNumber(tag)) {
          // If a field number repeats, the later occurrence replaces the earlier one whole; the
          // two are not combined field by field.
          case 1 -> result.myBuildMessage = BuildLogMessage.read(sub(in));
          case 2 -> result.myParentMessage = BuildLogMessage.read(sub(in));
          case 3 -> result.myParentSection = BuildLogSection.read(sub(in));
          default -> in.skipField(tag);
        }
      }
      return result;
    }

    public boolean hasBuildMessage() { return myBuildMessage != null; }
    public BuildLogMessage getBuildMessage() { return myBuildMessage != null ? myBuildMessage : new BuildLogMessage(); }
    public boolean hasParentMessage() { return myParentMessage != null; }
    public BuildLogMessage getParentMessage() { return myParentMessage != null ? myParentMessage : new BuildLogMessage(); }
    public boolean hasParentSection() { return myParentSection != null; }
    public BuildLogSection getParentSection() { return myParentSection != null ? myParentSection : new BuildLogSection(); }
  }

  public static final class SectionAppend {
    private BuildLogSection mySection;
    private BuildLogSection myParentSection;

    static SectionAppend read(CodedInputStream in) throws IOException {
      SectionAppend result = new SectionAppend();
      int tag;
      while ((tag = in.readTag()) != 0) {
        switch (WireFormat.getTagFieldNumber(tag)) {
          case 1 -> result.mySection = BuildLogSection.read(sub(in));
          case 2 -> result.myParentSection = BuildLogSection.read(sub(in));
          default -> in.skipField(tag);
        }
      }
      return result;
    }

    public boolean hasSection() { return mySection != null; }
    public BuildLogSection getSection() { return mySection != null ? mySection : new BuildLogSection(); }
    public boolean hasParentSection() { return myParentSection != null; }
    public BuildLogSection getParentSection() { return myParentSection != null ? myParentSection : new BuildLogSection(); }
  }

  public static final class SectionClose {
    private BuildLogSection mySection;

    static SectionClose read(CodedInputStream in) throws IOException {
      SectionClose result = new SectionClose();
      int tag;
      while ((tag = in.readTag()) != 0) {
        if (WireFormat.getTagFieldNumber(tag) == 1) result.mySection = BuildLogSection.read(sub(in));
        else in.skipField(tag);
      }
      return result;
    }

    public boolean hasSection() { return mySection != null; }
    public BuildLogSection getSection() { return mySection != null ? mySection : new BuildLogSection(); }
  }

  /**
   * The defaults of empty strings, zero and false mean an absent field and one sent with its
   * default value read the same.
   */
  public static final class BuildLogSection {
    private boolean myIsBuildLogRoot;
    private String myTitle = "";
    private String myIdentifier = "";
    private long myType;
    private String mySignature = "";
    private String myXcodeDomainTypeIdentifier = "";

    static BuildLogSection read(CodedInputStream in) throws IOException {
      BuildLogSection result = new BuildLogSection();
      int tag;
      while ((tag = in.readTag()) != 0) {
        switch (WireFormat.getTagFieldNumber(tag)) {
          case 1 -> result.myIsBuildLogRoot = in.readBool();
          // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes that are not
          // valid UTF-8, so one bad string fails the whole parseFrom call.
          case 2 -> result.myTitle = in.readStringRequireUtf8();
          case 3 -> result.myIdentifier = in.readStringRequireUtf8();
          // Reads an int64 varint; a negative value occupies ten bytes on the wire but decodes to
          // the full long.
          case 4 -> result.myType = in.readInt64();
          case 5 -> result.mySignature = in.readStringRequireUtf8();
          case 6 -> result.myXcodeDomainTypeIdentifier = in.readStringRequireUtf8();
          default -> in.skipField(tag);
        }
      }
      return result;
    }

    public boolean isBuildLogRoot() { return myIsBuildLogRoot; }
    public String getTitle() { return myTitle; }
    public String getIdentifier() { return myIdentifier; }
    public long getType() { return myType; }
    public String getSignature() { return mySignature; }
    public String getXcodeDomainTypeIdentifier() { return myXcodeDomainTypeIdentifier; }
  }

  /**
   * Line and column numbers are kept exactly as sent; nothing here shifts them between zero- and
   * one-based counting.
   */
  public static final class BuildLogMessage {
    private String myTitle = "";
    private String myIdentifier = "";
    private long mySeverity;
    private String myDocumentPath = "";
    private long myStartingLineNumber;
    private long myStartingColumnNumber;
    private long myEndingLineNumber;
    private long myEndingColumnNumber;

    static BuildLogMessage read(CodedInputStream in) throws IOException {
      BuildLogMessage result = new BuildLogMessage();
      int tag;
      while ((tag = in.readTag()) != 0) {
        switch (WireFormat.getTagFieldNumber(tag)) {
          case 1 -> result.myTitle = in.readStringRequireUtf8();
          case 2 -> result.myIdentifier = in.readStringRequireUtf8();
          // The severity is stored as the raw number from the wire; this class gives no meaning to
          // its values.
          case 3 -> result.mySeverity = in.readInt64();
          case 4 -> result.myDocumentPath = in.readStringRequireUtf8();
          case 5 -> result.myStartingLineNumber = in.readInt64();
          case 6 -> result.myStartingColumnNumber = in.readInt64();
          case 7 -> result.myEndingLineNumber = in.readInt64();
          case 8 -> result.myEndingColumnNumber = in.readInt64();
          default -> in.skipField(tag);
        }
      }
      return result;
    }

    public String getTitle() { return myTitle; }
    public String getIdentifier() { return myIdentifier; }
    public long getSeverity() { return mySeverity; }
    public String getDocumentPath() { return myDocumentPath; }
    public long getStartingLineNumber() { return myStartingLineNumber; }
    public long getStartingColumnNumber() { return myStartingColumnNumber; }
    public long getEndingLineNumber() { return myEndingLineNumber; }
    public long getEndingColumnNumber() { return myEndingColumnNumber; }
  }
}
