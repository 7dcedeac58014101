/*
 * Parses the ASCII plist text, requires a dictionary root that holds an objects dictionary, and
 * builds the model in two passes. The first pass creates one model object per entry from its isa
 * and registers it under its id in the caller's map. The second pass converts and sets every
 * attribute, so an attribute string equal to a registered id becomes an ObjectReference even when
 * that object appears later in the file. The remaining top-level keys go through the same
 * conversion into the returned dictionary.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.model.PBXDictionary;
import com.jetbrains.cidr.xcode.model.PBXFactory;
import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.plist.AsciiPlistDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a project.pbxproj text (an ASCII property list) into the model: every entry of
 * {@code objects} becomes the object its {@code isa} names, and every string equal to an object's
 * id becomes a reference to it.
 */
public final class PbxReader {
  @NonNls private static final String OBJECTS = "objects";
  @NonNls private static final String ISA = "isa";

  private PbxReader() {
  }

  /**
   * Fills {@code objects} (in file order) and returns the file's top-level dictionary without its
   * {@code objects}. With {@code lenient}, entries that are no dictionary or lack an {@code isa} are
   * skipped instead of failing.
   */
  @NotNull
  public static PBXDictionary readFile(boolean lenient,
                                       @NotNull CharSequence text,
                                       @NotNull PBXProjectFile file,
                                       @NotNull Map<PbxId, PBXObject> objects) throws InvalidSpecException {
    Object root = AsciiPlistDriver.parse(text.toString());
    if (!(root instanceof Dictionary)) throw new InvalidSpecException("The project file is not a dictionary");
    Dictionary rootDictionary = (Dictionary)root;

    // Passing null as the default means a missing objects key yields null, which is reported as an
    // error.
    Dictionary objectDictionaries = rootDictionary.getDictionary(OBJECTS, null);
    if (objectDictionaries == null) throw new InvalidSpecException("The project file has no objects");

    // Each created object is kept paired with its source dictionary, so the second pass can fill
    // it in once every id is registered.
    List<Map.Entry<PBXObject, Dictionary>> created = new ArrayList<>();
    for (Map.Entry<String, Object> each : objectDictionaries.entrySet()) {
      Object value = each.getValue();
      // A value that is not a Dictionary gets a null isa, so it is treated the same as an entry
      // without an isa.
      String isa = value instanceof Dictionary ? ((Dictionary)value).getString(ISA) : null;
      if (isa == null) {
        if (lenient) continue;
        throw new InvalidSpecException("Object " + each.getKey() + " has no isa");
      }
      PBXObject object = PBXFactory.createObject(isa, file);
      PbxId id = PbxId.fromString(each.getKey());
      object.setId(id);
      objects.put(id, object);
      created.add(Map.entry(object, (Dictionary)value));
    }

    // This pass must run only after the first loop has finished. Run earlier, a reference to an
    // object that appears later in the file would not yet be in objects and would stay a plain
    // string.
    for (Map.Entry<PBXObject, Dictionary> each : created) {
      for (Map.Entry<String, Object> attribute : each.getValue().entrySet()) {
        // The isa is already expressed by the class PBXFactory chose, so it is not stored again as
        // an attribute.
        if (ISA.equals(attribute.getKey())) continue;
        each.getKey().setAttribute(attribute.getKey(), convert(attribute.getValue(), file, objects));
      }
    }

    PBXDictionary result = new PBXDictionary(file);
    for (Map.Entry<String, Object> each : rootDictionary.entrySet()) {
      if (OBJECTS.equals(each.getKey())) continue;
      result.setAttribute(each.getKey(), convert(each.getValue(), file, objects));
    }
    return result;
  }

  /**
   * Rebuilds the value recursively. Strings that parse as an id of a registered object become
   * references, lists and dictionaries are copied with their elements converted, and any other
   * value, such as byte[] data, is returned unchanged.
   */
  @Nullable
  private static Object convert(@Nullable Object value, @NotNull PBXProjectFile file, @NotNull Map<PbxId, PBXObject> objects) {
    if (value instanceof String) {
      PbxId id = PbxId.fromStringOrNull((String)value);
      // Both checks are needed: a string that has the form of an id but names no object in the map
      // stays a plain string.
      return id != null && objects.containsKey(id) ? new ObjectReference(id, file) : value;
    }
    if (value instanceof List) {
      List<Object> result = new ArrayList<>();
      for (Object each : (List<?>)value) {
        result.add(convert(each, file, objects));
      }
      return result;
    }
    if (value instanceof Dictionary) {
      Dictionary result = new Dictionary();
      for (Map.Entry<String, Object> each : ((Dictionary)value).entrySet()) {
        result.setAttribute(each.getKey(), convert(each.getValue(), file, objects));
      }
      return result;
    }
    return value;
  }
}
