package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.execution.debugger.backend.FileLocation;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A GDB/MI tuple {name=value,...} or list [value,...] / [name=value,...]: the values in order, each with its name
 * (null in a list of plain values). A value is a String (a decoded c-string) or another GDBTuple.
 */
public class GDBTuple extends ArrayList<Object> {
  private final List<String> myNames = new ArrayList<>();

  public GDBTuple() {
  }

  void add(@Nullable String name, @NotNull Object value) {
    myNames.add(name);
    add(value);
  }

  /** The value at {@code index}; a named item of a list is kept as its (name, value) pair, as the driver reads lists. */
  private Object valueAt(int index) {
    Object value = get(index);
    return value instanceof Pair<?, ?> pair ? pair.second : value;
  }

  /** The first value named {@code name}, or null. */
  @Nullable
  public Object get(@NotNull String name) {
    int index = myNames.indexOf(name);
    return index < 0 ? null : valueAt(index);
  }

  /** Every value named {@code name} that is of the given class, in order. */
  @NotNull
  public <T> List<T> getAll(@NotNull String name, @NotNull Class<T> valueClass) {
    List<T> result = new ArrayList<>();
    for (int i = 0; i < size(); i++) {
      if (name.equals(myNames.get(i)) && valueClass.isInstance(valueAt(i))) result.add(valueClass.cast(valueAt(i)));
    }
    return result;
  }

  @Nullable
  public String getString(@NotNull String name) {
    return getString(name, null);
  }

  public String getString(@NotNull String name, @Nullable String defaultValue) {
    Object value = get(name);
    return value instanceof String ? (String)value : defaultValue;
  }

  @NotNull
  public String getRequiredString(@NotNull String name) throws GDBResponse.ResponseParseException {
    String value = getString(name);
    if (value == null) throw new GDBResponse.ResponseParseException("No string '" + name + "' in " + this);
    return value;
  }

  @Nullable
  public Integer getInteger(@NotNull String name, @Nullable Integer defaultValue) {
    String value = getString(name);
    if (value == null) return defaultValue;
    try {
      return Integer.decode(value.trim());
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public int getInt(@NotNull String name, int defaultValue) {
    Integer value = getInteger(name, null);
    return value == null ? defaultValue : value;
  }

  public int getRequiredInt(@NotNull String name) throws GDBResponse.ResponseParseException {
    Integer value = getInteger(name, null);
    if (value == null) throw new GDBResponse.ResponseParseException("No integer '" + name + "' in " + this);
    return value;
  }

  /** MI writes flags as "y"/"n" (or "true"/"false", "1"/"0"). */
  public boolean getBoolean(@NotNull String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(@NotNull String name, boolean defaultValue) {
    String value = getString(name);
    if (value == null) return defaultValue;
    return "y".equals(value) || "true".equals(value) || "1".equals(value);
  }

  @Nullable
  public GDBTuple getTuple(@NotNull String name) {
    Object value = get(name);
    return value instanceof GDBTuple ? (GDBTuple)value : null;
  }

  @NotNull
  public GDBTuple getRequiredTuple(@NotNull String name) throws GDBResponse.ResponseParseException {
    GDBTuple value = getTuple(name);
    if (value == null) throw new GDBResponse.ResponseParseException("No tuple '" + name + "' in " + this);
    return value;
  }

  @NotNull
  public GDBTuple getTupleOrEmpty(@NotNull String name) {
    GDBTuple value = getTuple(name);
    return value != null ? value : new GDBTuple();
  }

  /**
   * The value named {@code name} and the unnamed values of the same class that follow it: GDB lists the locations of a
   * breakpoint with several locations as bkpt={...},{...},{...}.
   */
  @Nullable
  public <T> Pair<T, List<T>> getWithSuccessors(@NotNull String name, @NotNull Class<T> valueClass) {
    int index = myNames.indexOf(name);
    if (index < 0 || !valueClass.isInstance(valueAt(index))) return null;
    List<T> successors = new ArrayList<>();
    for (int i = index + 1; i < size() && myNames.get(i) == null && valueClass.isInstance(valueAt(i)); i++) {
      successors.add(valueClass.cast(valueAt(i)));
    }
    return Pair.create(valueClass.cast(valueAt(index)), successors);
  }

  public String getOrDefault(@NotNull String name, @Nullable String defaultValue) {
    return getString(name, defaultValue);
  }

  @NotNull
  public <E extends Exception> String getRequiredStringOrThrow(@NotNull String name, @NotNull Supplier<? extends E> error) throws E {
    String value = getString(name);
    if (value == null) throw error.get();
    return value;
  }

  /** The function gets a message that tells which value is missing. */
  @NotNull
  public <E extends Exception> String getRequiredStringOrThrow(@NotNull String name, @NotNull Function<String, ? extends E> error)
    throws E {
    String value = getString(name);
    if (value == null) throw error.apply("No string '" + name + "' in " + this);
    return value;
  }

  @NotNull
  public <E extends Exception> GDBTuple getRequiredTupleOrThrow(@NotNull String name, @NotNull Supplier<? extends E> error) throws E {
    GDBTuple value = getTuple(name);
    if (value == null) throw error.get();
    return value;
  }

  /** A hexadecimal address; null when missing or not a number (GDB writes &lt;PENDING&gt;, &lt;MULTIPLE&gt;). */
  @Nullable
  public Address getAddress(@NotNull String name) {
    return Address.parseHexStringOrNull(getString(name));
  }

  @NotNull
  public Address getRequiredAddress(@NotNull String name) throws GDBResponse.ResponseParseException {
    Address value = getAddress(name);
    if (value == null) throw new GDBResponse.ResponseParseException("No address '" + name + "' in " + this);
    return value;
  }

  /** A file and a 1-based line in two values, as a location with a 0-based line; null when either is missing. */
  @Nullable
  public FileLocation getLocation(@NotNull String pathName, @NotNull String lineName) {
    String path = getString(pathName);
    Integer line = getInteger(lineName, null);
    return path == null || line == null ? null : new FileLocation(path, line - 1);
  }

  /** A "file:line" value (1-based line) as a location with a 0-based line; null when the value is not of that form. */
  @Nullable
  public FileLocation getLocation(@NotNull String name) {
    String value = getString(name);
    if (value == null) return null;
    int colon = value.lastIndexOf(':');
    if (colon <= 0) return null;
    try {
      return new FileLocation(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1).trim()) - 1);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GDBTuple && super.equals(o) && myNames.equals(((GDBTuple)o).myNames);
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + myNames.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < size(); i++) {
      if (i > 0) sb.append(',');
      if (myNames.get(i) != null) sb.append(myNames.get(i)).append('=');
      Object value = valueAt(i);
      sb.append(value instanceof String ? "\"" + value + "\"" : value);
    }
    return sb.append('}').toString();
  }
}
