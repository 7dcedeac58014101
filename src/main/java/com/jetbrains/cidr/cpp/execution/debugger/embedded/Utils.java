package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/** Helpers of the embedded run configurations: attribute reading and the record of downloaded binaries. */
public final class Utils {
  /** The binary last downloaded to a target in this session, by absolute path: its size and time stamp then. */
  private static final Map<String, String> DOWNLOADED = new ConcurrentHashMap<>();

  private Utils() {
  }

  private static @NotNull String stamp(@NotNull File file) {
    return file.length() + ":" + file.lastModified();
  }

  /** Records the binary as it is now as the one on the target. */
  public static void markDownloaded(@NotNull File binary) {
    DOWNLOADED.clear();
    DOWNLOADED.put(binary.getAbsolutePath(), stamp(binary));
  }

  /** True when this binary, unchanged since, was the last one downloaded. */
  public static boolean isLatestUploaded(@NotNull File binary) {
    return binary.isFile() && stamp(binary).equals(DOWNLOADED.get(binary.getAbsolutePath()));
  }

  /** The attribute as an int; the default when it is absent or no number. */
  public static int readIntAttr(@NotNull Element element, @NotNull String name, int defaultValue) {
    return StringUtil.parseInt(element.getAttributeValue(name), defaultValue);
  }

  /** The attribute as a constant of the default's enum; the default when it is absent or names none. */
  public static <E extends Enum<E>> @NotNull E readEnumAttr(@NotNull Element element, @NotNull String name, @NotNull E defaultValue) {
    String value = element.getAttributeValue(name);
    if (value != null) {
      for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
        if (constant.name().equals(value)) return constant;
      }
    }
    return defaultValue;
  }
}
