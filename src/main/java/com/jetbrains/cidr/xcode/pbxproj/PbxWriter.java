/*
 * Builds the project.pbxproj text in one buffer that all the private writers append to. write
 * clears the buffer, then emits the header and version keys, the objects grouped into sections,
 * and finally the rootObject reference. Call getResult after write to get the text.
 * writeDictionary and writeValue call each other for nested values, and newLineOrSpace is what
 * makes the output multi-line with tab indents or single-line with spaces.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a project's model as a project.pbxproj text the way Xcode does: objects in sections by
 * kind (sorted by kind, then by id), each reference followed by its object's comment, build files
 * and file references on one line.
 */
public final class PbxWriter {
  @NonNls private static final String HEADER = "// !$*UTF8*$!";

  /**
   * State shared by every write step; write clears it, so one instance can be reused for several
   * files.
   */
  private final StringBuilder myResult = new StringBuilder();

  public void write(@NotNull PBXProjectFile file) {
    // Without this reset, a second write would append to the text of the first.
    myResult.setLength(0);
    myResult.append(HEADER).append('\n').append("{\n");
    myResult.append("\tarchiveVersion = ").append(file.getArchiveVersion()).append(";\n");
    myResult.append("\tclasses = {\n\t};\n");
    myResult.append("\tobjectVersion = ").append(file.getObjectVersion()).append(";\n");
    myResult.append("\tobjects = {\n");

    // The TreeMap orders the sections by isa name, so for example a PBXBuildFile section comes
    // before a PBXFileReference section.
    Map<String, List<PBXObject>> sections = new TreeMap<>();
    for (PBXObject each : file.getObjects()) {
      sections.computeIfAbsent(each.getIsa(), k -> new ArrayList<>()).add(each);
    }
    for (Map.Entry<String, List<PBXObject>> section : sections.entrySet()) {
      List<PBXObject> objects = section.getValue();
      // Sorts each section's list in place by id, so the output does not depend on the order of
      // getObjects.
      objects.sort((o1, o2) -> PbxId.COMPARATOR.compare(o1.getId(), o2.getId()));
      myResult.append("\n/* Begin ").append(section.getKey()).append(" section */\n");
      for (PBXObject each : objects) {
        // The flag is passed down to every nested value, so a build file's settings dictionary is
        // also written inline.
        boolean singleLine = each instanceof PBXBuildFile || each instanceof PBXFileReference;
        myResult.append("\t\t");
        writeReference(each.getId(), each.getComment());
        myResult.append(" = ");
        // Indent 2 matches the two tabs written before the id. isaFirst makes isa the first key of
        // each object.
        writeDictionary(each, 2, singleLine, true);
        myResult.append(";\n");
      }
      myResult.append("/* End ").append(section.getKey()).append(" section */\n");
    }
    myResult.append("\t};\n");
    myResult.append("\trootObject = ");
    writeReference(file.getProjectObject().getId(), file.getProjectObject().getComment());
    myResult.append(";\n}\n");
  }

  @NotNull
  public String getResult() {
    return myResult.toString();
  }

  private void writeDictionary(@NotNull Dictionary dictionary, int indent, boolean singleLine, boolean isaFirst) {
    myResult.append('{');
    if (isaFirst && dictionary instanceof PBXObject) {
      newLineOrSpace(indent + 1, singleLine);
      myResult.append("isa = ").append(quote(((PBXObject)dictionary).getIsa())).append(';');
    }
    for (Map.Entry<String, Object> each : new TreeMap<>(dictionary.getAttributes()).entrySet()) {
      // Skips an isa stored as an attribute, since it was already written above.
      if (isaFirst && "isa".equals(each.getKey())) continue;
      newLineOrSpace(indent + 1, singleLine);
      myResult.append(quote(each.getKey())).append(" = ");
      writeValue(each.getValue(), indent + 1, singleLine);
      myResult.append(';');
    }
    newLineOrSpace(indent, singleLine);
    myResult.append('}');
  }

  /**
   * A reference is resolved only to get its comment; an unresolved one is written as the bare id.
   * Every list element, the last one included, is followed by a comma. Any other value goes
   * through String.valueOf, so null is written as the bare word null.
   */
  private void writeValue(@Nullable Object value, int indent, boolean singleLine) {
    if (value instanceof ObjectReference) {
      ObjectReference reference = (ObjectReference)value;
      PBXObject object = reference.resolveObject();
      writeReference(reference.getId(), object == null ? null : object.getComment());
    }
    else if (value instanceof Dictionary) {
      writeDictionary((Dictionary)value, indent, singleLine, false);
    }
    else if (value instanceof List) {
      myResult.append('(');
      for (Object each : (List<?>)value) {
        newLineOrSpace(indent + 1, singleLine);
        writeValue(each, indent + 1, singleLine);
        myResult.append(',');
      }
      newLineOrSpace(indent, singleLine);
      myResult.append(')');
    }
    else if (value instanceof Boolean) {
      myResult.append((Boolean)value ? "YES" : "NO");
    }
    else {
      myResult.append(quote(String.valueOf(value)));
    }
  }

  private void writeReference(@NotNull PbxId id, @Nullable String comment) {
    myResult.append(id);
    if (comment != null) myResult.append(" /* ").append(comment).append(" */");
  }

  /**
   * The indent is a count of tabs; in single-line mode it is ignored.
   */
  private void newLineOrSpace(int indent, boolean singleLine) {
    if (singleLine) {
      myResult.append(' ');
    }
    else {
      myResult.append('\n');
      for (int i = 0; i < indent; i++) myResult.append('\t');
    }
  }

  /**
   * The string as written: bare when it is made of letters, digits and {@code _$/:.-} only, else
   * quoted with {@code \\ " \n \t} escaped.
   */
  @NotNull
  static String quote(@NotNull String value) {
    // The empty string is always quoted, giving "". A non-ASCII letter such as é also forces
    // quotes because of the c < 128 test. For example, main.c stays bare while My App becomes "My
    // App".
    if (!value.isEmpty() && value.chars().allMatch(c -> Character.isLetterOrDigit(c) && c < 128 || "_$/:.".indexOf(c) >= 0)) {
      return value;
    }
    StringBuilder result = new StringBuilder("\"");
    // Only the four escapes below are applied; any other character, \r included, is copied as it
    // is.
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\' -> result.append("\\\\");
        case '"' -> result.append("\\\"");
        case '\n' -> result.append("\\n");
        case '\t' -> result.append("\\t");
        default -> result.append(c);
      }
    }
    return result.append('"').toString();
  }
}
