package com.jetbrains.cidr.xcode.model;

import com.intellij.util.Function;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object of the {@code objects} dictionary of a pbxproj file; its kind is the {@code isa} attribute.
 */
public class PBXObject extends PBXDictionary {
  @NotNull private PbxId myId = PbxId.NONE;

  public PBXObject(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  public PbxId getId() {
    return myId;
  }

  public void setId(@NotNull PbxId id) {
    myId = id;
  }

  @NotNull
  public String getIsa() {
    return getString("isa", getClass().getSimpleName());
  }

  /**
   * The comment the writer puts after the object's id; null for none.
   */
  @Nullable
  public String getComment() {
    return getIsa();
  }

  @NotNull
  public ObjectReference createReference() {
    return new ObjectReference(myId, getFile());
  }

  public boolean accept(@NotNull PbxObjectVisitor visitor) {
    return visitor.visitObject(this);
  }

  /**
   * Replaces every reference to one of {@code ids} (also inside nested lists and dictionaries) by
   * the reference to the id the converter gives; a null id drops the reference.
   */
  public void convertReferences(@NotNull Set<PbxId> ids, @NotNull Function<PbxId, PbxId> converter) {
    for (Map.Entry<String, Object> each : new ArrayList<>(entrySet())) {
      setAttribute(each.getKey(), convertValue(each.getValue(), ids, converter));
    }
  }

  @Nullable
  private static Object convertValue(@Nullable Object value, @NotNull Set<PbxId> ids, @NotNull Function<PbxId, PbxId> converter) {
    if (value instanceof ObjectReference) {
      PbxId id = ((ObjectReference)value).getId();
      if (!ids.contains(id)) return value;
      PbxId newId = converter.fun(id);
      return newId == null ? null : new ObjectReference(newId, ((ObjectReference)value).resolveFile());
    }
    if (value instanceof List) {
      List<Object> result = new ArrayList<>();
      for (Object each : (List<?>)value) {
        Object converted = convertValue(each, ids, converter);
        if (converted != null) result.add(converted);
      }
      return result;
    }
    if (value instanceof Dictionary) {
      Dictionary dictionary = (Dictionary)value;
      for (Map.Entry<String, Object> each : new ArrayList<>(dictionary.entrySet())) {
        dictionary.setAttribute(each.getKey(), convertValue(each.getValue(), ids, converter));
      }
      return dictionary;
    }
    return value;
  }

  @NotNull
  public String getDebugString() {
    return myId + " = " + super.toString();
  }

  @Override
  public boolean equals(Object o) {
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public String toString() {
    String comment = getComment();
    return comment != null ? comment : myId.toString();
  }
}
