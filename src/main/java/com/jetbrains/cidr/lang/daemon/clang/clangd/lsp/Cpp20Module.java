package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A C++20 module unit: its module name, the source file that declares it, whether it is an
 * implementation unit, and the compile command and defines it is built with (absent until known).
 */
public class Cpp20Module {
  private final @NotNull String myName;
  private final @Nullable ClionCompileCommandParams myCompileCommand;
  private final @Nullable String myPPDefines;
  private final @NotNull String mySourcePath;
  private final boolean myImpl;

  public Cpp20Module(@NotNull String name,
                     @Nullable ClionCompileCommandParams compileCommand,
                     @Nullable String ppDefines,
                     @NotNull String sourcePath,
                     boolean impl) {
    myName = name;
    myCompileCommand = compileCommand;
    myPPDefines = ppDefines;
    mySourcePath = sourcePath;
    myImpl = impl;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable ClionCompileCommandParams getCompileCommand() {
    return myCompileCommand;
  }

  public @Nullable String getPPDefines() {
    return myPPDefines;
  }

  public @NotNull String getSourcePath() {
    return mySourcePath;
  }

  public boolean isImpl() {
    return myImpl;
  }
}
