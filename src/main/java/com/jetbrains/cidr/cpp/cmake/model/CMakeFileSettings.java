package com.jetbrains.cidr.cpp.cmake.model;

import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.List;

/**
 * The settings of one source file beyond those its language shares in the target: the language it is compiled as,
 * a compiler of its own if any, and the flags and defines only this file gets.
 */
public final class CMakeFileSettings implements Serializable {
  private final @Nullable OCLanguageKind myLanguageKind;
  private final @Nullable CMakeCompiler myCompiler;
  private final @NotNull List<String> myLeadFlags;
  private final @NotNull List<String> myFlags;
  private final @NotNull List<String> myDefines;

  public CMakeFileSettings(@Nullable OCLanguageKind languageKind,
                           @Nullable CMakeCompiler compiler,
                           @NotNull List<String> leadFlags,
                           @NotNull List<String> flags,
                           @NotNull List<String> defines) {
    myLanguageKind = languageKind;
    myCompiler = compiler;
    myLeadFlags = leadFlags;
    myFlags = flags;
    myDefines = defines;
  }

  public @Nullable OCLanguageKind getLanguageKind() {
    return myLanguageKind;
  }

  public @Nullable CMakeCompiler getCompiler() {
    return myCompiler;
  }

  public @NotNull List<String> getLeadFlags() {
    return myLeadFlags;
  }

  public @NotNull List<String> getFlags() {
    return myFlags;
  }

  public @NotNull List<String> getDefines() {
    return myDefines;
  }
}
