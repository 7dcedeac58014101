package com.jetbrains.cidr.cpp.toolchains;

import com.jetbrains.cidr.toolchains.CidrExecutableTool;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * The build tool of a toolchain (make, ninja).
 */
public abstract class BuildTool extends CidrExecutableTool {
  protected BuildTool(@NotNull File executable) {
    super(executable);
  }
}
