package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dictionary of a pbxproj file whose values may refer to the file's objects by id.
 */
public class PBXDictionary extends Dictionary {
  @NotNull private final PBXProjectFile myFile;

  public PBXDictionary(@NotNull PBXProjectFile file) {
    myFile = file;
  }

  @NotNull
  public PBXProjectFile getFile() {
    return myFile;
  }

  /**
   * The object the attribute refers to, if it is of the given class.
   */
  @Nullable
  public <T extends PBXObject> T resolveAttribute(@NotNull @NonNls String key, @NotNull Class<T> cls) {
    Object value = getAttribute(key);
    if (!(value instanceof ObjectReference)) return null;
    PBXObject object = myFile.findById(((ObjectReference)value).getId());
    return cls.isInstance(object) ? cls.cast(object) : null;
  }

  @NotNull
  public <T extends PBXObject> T resolveNotNullAttribute(@NotNull @NonNls String key, @NotNull Class<T> cls) throws InvalidSpecException {
    T result = resolveAttribute(key, cls);
    if (result == null) throw new InvalidSpecException("'" + key + "' does not refer to a " + cls.getSimpleName());
    return result;
  }

  /**
   * The objects of the given class the list attribute refers to, in list order.
   */
  @NotNull
  public <T extends PBXObject> List<T> resolveObjectList(@NotNull @NonNls String key, @NotNull Class<T> cls) {
    List<T> result = new ArrayList<>();
    for (ObjectReference each : getAttributeList(key, ObjectReference.class, new ArrayList<>())) {
      PBXObject object = myFile.findById(each.getId());
      if (cls.isInstance(object)) result.add(cls.cast(object));
    }
    return result;
  }
}
