package com.jetbrains.cidr.frameworks;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the specifications of an Xcode spec list: a plist that is one spec (it has an
 * "Identifier") or holds specs as its values, one by one or in lists.
 */
public final class SpecListHelper {
  /** Makes an object of one spec; a spec it rejects is skipped. */
  public interface Factory<T> {
    T create(@NotNull Plist plist) throws InvalidSpecException;
  }

  private SpecListHelper() {
  }

  /** The objects of the specs of the file; none when it cannot be read. */
  @NotNull
  public static <T> List<T> readSpecs(@NotNull File file, @Nullable String type, @NotNull Factory<T> factory) {
    Plist plist = PlistDriver.readAnyFormatSafe(file);
    return plist == null ? new ArrayList<>() : readSpecs(plist, type, factory);
  }

  /** The objects of the specs of the plist whose "Type" is [type] (any type when null), in order. */
  @NotNull
  public static <T> List<T> readSpecs(@NotNull Plist plist, @Nullable String type, @NotNull Factory<T> factory) {
    List<Plist> specs = new ArrayList<>();
    if (plist.getString("Identifier") != null) {
      specs.add(plist);
    }
    else {
      for (Object value : plist.values()) {
        if (value instanceof List<?> list) {
          for (Object each : list) addSpec(each, specs);
        }
        else {
          addSpec(value, specs);
        }
      }
    }
    List<T> result = new ArrayList<>();
    for (Plist each : specs) {
      if (type != null && !type.equals(each.getString("Type"))) continue;
      try {
        T created = factory.create(each);
        if (created != null) result.add(created);
      }
      catch (InvalidSpecException e) {
        XCLog.LOG.warn("Invalid specification: " + e.getMessage());
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static void addSpec(@Nullable Object value, @NotNull List<Plist> specs) {
    if (value instanceof Plist plist) specs.add(plist);
    else if (value instanceof Dictionary dictionary) specs.add(new Plist(dictionary.getAttributes()));
    else if (value instanceof Map<?, ?> map) specs.add(new Plist((Map<String, ?>)map));
  }
}
