/*
 * Binds the GDB debugging fixture to a CMake execution fixture and adds no behaviour of its own;
 * the constructor only forwards both arguments.
 */
package com.jetbrains.cidr.cpp.execution.debugger.gdb;

import com.jetbrains.cidr.cpp.execution.CMakeExecutionFixture;

import org.jetbrains.annotations.NotNull;

public class CMakeGDBDebuggingFixture extends CLionGDBDebuggingFixture<CMakeExecutionFixture> {

  public CMakeGDBDebuggingFixture(@NotNull CMakeExecutionFixture fixture, @NotNull String testName) {
    super(fixture, testName);
  }
}
