/*
 * Binds the LLDB debugging fixture to a CMake execution fixture and adds no behaviour of its own;
 * the constructor only forwards its arguments.
 */
package com.jetbrains.cidr.cpp.execution.debugger.lldb;

import com.jetbrains.cidr.cpp.execution.CMakeExecutionFixture;

import org.jetbrains.annotations.NotNull;

public class CMakeLLDBDebuggingFixture extends CLionLLDBDebuggingFixture<CMakeExecutionFixture> {
  public CMakeLLDBDebuggingFixture(@NotNull CMakeExecutionFixture fixture, @NotNull String testName) {
    super(fixture, testName);
  }
}
