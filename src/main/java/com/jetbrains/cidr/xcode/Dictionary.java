package com.jetbrains.cidr.xcode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property-list dictionary: string keys in insertion order, values of the plist types (String,
 * Boolean, Long, Double, Date, byte[], List, Dictionary) or model objects. Typed getters return the
 * given default when the key is missing or holds a value of another type.
 */
public class Dictionary implements Map<String, Object> {
  public static final Dictionary EMPTY_DICTIONARY = new Dictionary(Collections.emptyMap());

  private final Map<String, Object> myAttributes;

  public Dictionary() {
    this(new LinkedHashMap<>());
  }

  public Dictionary(@NotNull Map<String, ?> attributes) {
    //noinspection unchecked
    myAttributes = (Object)attributes == Collections.emptyMap() ? (Map<String, Object>)attributes : new LinkedHashMap<>(attributes);
  }

  @Nullable
  public Object getAttribute(@NotNull @NonNls String key) {
    return myAttributes.get(key);
  }

  /**
   * The value of {@code key} if it is an instance of {@code valueClass} (any value if the class is
   * null), else null.
   */
  @Nullable
  public <T> T getAttribute(@NotNull @NonNls String key, @Nullable Class<T> valueClass) {
    Object value = myAttributes.get(key);
    if (value == null) return null;
    if (valueClass != null && !valueClass.isInstance(value)) return null;
    //noinspection unchecked
    return (T)value;
  }

  public void setAttribute(@NotNull @NonNls String key, @Nullable Object value) {
    if (value == null) {
      myAttributes.remove(key);
    }
    else {
      myAttributes.put(key, value);
    }
  }

  public void removeAttribute(@NotNull @NonNls String key) {
    myAttributes.remove(key);
  }

  @Nullable
  public String getString(@NotNull @NonNls String key) {
    return getAttribute(key, String.class);
  }

  public String getString(@NotNull @NonNls String key, String defaultValue) {
    String result = getString(key);
    return result != null ? result : defaultValue;
  }

  /**
   * A boolean value: a plist boolean, or the strings YES/NO/true/false. Null when missing.
   */
  @Nullable
  public Boolean getBoolean(@NotNull @NonNls String key) {
    Object value = myAttributes.get(key);
    if (value instanceof Boolean) return (Boolean)value;
    if (value instanceof String) {
      String s = ((String)value).trim();
      if ("YES".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s)) return Boolean.TRUE;
      if ("NO".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) return Boolean.FALSE;
    }
    return null;
  }

  public boolean getBoolean(@NotNull @NonNls String key, boolean defaultValue) {
    Boolean result = getBoolean(key);
    return result != null ? result : defaultValue;
  }

  /**
   * An integer value: a plist number, or a string holding one. Null when missing or not a number.
   */
  /**
   * The integer value under the key, else the default.
   */
  @Nullable
  public Long getInteger(@NotNull @NonNls String key, @Nullable Long defaultValue) {
    Long result = getInteger(key);
    return result != null ? result : defaultValue;
  }

  @Nullable
  public Long getInteger(@NotNull @NonNls String key) {
    Object value = myAttributes.get(key);
    if (value instanceof Number) return ((Number)value).longValue();
    if (value instanceof String) {
      try {
        return Long.parseLong(((String)value).trim());
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  public Dictionary getDictionary(@NotNull @NonNls String key, Dictionary defaultValue) {
    Object value = myAttributes.get(key);
    if (value instanceof Dictionary) return (Dictionary)value;
    if (value instanceof Map) {
      //noinspection unchecked
      return new Dictionary((Map<String, ?>)value);
    }
    return defaultValue;
  }

  /**
   * The elements of the list under {@code key} that are instances of {@code elementClass}; the
   * default when the key holds no list.
   */
  public <T> List<T> getAttributeList(@NotNull @NonNls String key, @NotNull Class<T> elementClass, List<T> defaultValue) {
    Object value = myAttributes.get(key);
    if (!(value instanceof List)) return defaultValue;
    List<T> result = new ArrayList<>();
    for (Object each : (List<?>)value) {
      if (elementClass.isInstance(each)) {
        result.add(elementClass.cast(each));
      }
      else if (elementClass == Dictionary.class && each instanceof Map) {
        //noinspection unchecked
        result.add(elementClass.cast(new Dictionary((Map<String, ?>)each)));
      }
    }
    return result;
  }

  @NotNull
  public Map<String, Object> getAttributes() {
    return Collections.unmodifiableMap(myAttributes);
  }

  @Override
  public int size() {
    return myAttributes.size();
  }

  @Override
  public boolean isEmpty() {
    return myAttributes.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return myAttributes.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return myAttributes.containsValue(value);
  }

  @Override
  public Object get(Object key) {
    return myAttributes.get(key);
  }

  @Override
  public Object put(String key, Object value) {
    return myAttributes.put(key, value);
  }

  @Override
  public Object remove(Object key) {
    return myAttributes.remove(key);
  }

  @Override
  public void putAll(@NotNull Map<? extends String, ?> m) {
    myAttributes.putAll(m);
  }

  @Override
  public void clear() {
    myAttributes.clear();
  }

  @NotNull
  @Override
  public Set<String> keySet() {
    return myAttributes.keySet();
  }

  @NotNull
  @Override
  public Collection<Object> values() {
    return myAttributes.values();
  }

  @NotNull
  @Override
  public Set<Entry<String, Object>> entrySet() {
    return myAttributes.entrySet();
  }

  @Override
  public String toString() {
    return myAttributes.toString();
  }

  /**
   * The string under the key, or an empty string when there is none.
   */
  @NotNull
  public String getNotNullString(@NotNull @NonNls String key) {
    return getString(key, "");
  }
}
