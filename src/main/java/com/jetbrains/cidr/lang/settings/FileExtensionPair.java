package com.jetbrains.cidr.lang.settings;

import org.jetbrains.annotations.NotNull;

/**
 * A source file extension with its header extension, and the naming convention for files of the
 * pair, e.g. "cpp" with "h".
 */
public class FileExtensionPair {
  @NotNull public String mySourceExt;
  @NotNull public String myHeaderExt;
  @NotNull public NamingConventionStyle myFileNamingConvention;

  public FileExtensionPair(@NotNull String sourceExt, @NotNull String headerExt, @NotNull NamingConventionStyle fileNamingConvention) {
    mySourceExt = sourceExt;
    myHeaderExt = headerExt;
    myFileNamingConvention = fileNamingConvention;
  }
}
