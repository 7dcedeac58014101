package com.jetbrains.cidr.cpp.execution.debugger;

/**
 * The enumerations of the CMake debug server's protocol. Each is sent as an int, the constant's
 * ordinal, so the order of the constants is the protocol's numbering.
 */
public final class CMakeDebugConstants {
  private CMakeDebugConstants() {
  }

  /** The kind of a packet: "cs" packets go from the IDE to CMake, "sc" packets from CMake to the IDE. */
  public enum CMakePacketType {
    Invalid,
    scHandshake,
    csHandshake,
    scError,
    scDebugMessage,
    scTargetRunning,
    scTargetStopped,
    scTargetExited,
    csContinue,
    csStepIn,
    csStepOut,
    csStepOver,
    csBreakIn,
    csTerminate,
    csCreateBreakpoint,
    csDeleteBreakpoint,
    scBreakpointCreated,
    scBreakpointUpdated,
    csCreateExpression,
    scExpressionCreated,
    csQueryExpressionChildren,
    scExpressionChildrenQueried,
    csVarsIn,
    scVarsOut
  }

  /** Why CMake stopped: at its first command, at a breakpoint, after a step, on a break-in request, or on an error. */
  public enum CMakeTargetStopReason {
    InitialBreakIn,
    Breakpoint,
    StepComplete,
    BreakIn,
    Exception
  }

  /** What an expression names: a variable, a cache entry, an environment variable or a target. */
  public enum CMakeExpressionType {
    Variable,
    Cache,
    Environment,
    Target
  }

  /** The kind of a target that an expression of type {@link CMakeExpressionType#Target} names, sent as its sub-type. */
  public enum CMakeTargetType {
    Executable,
    StaticLibrary,
    SharedLibrary,
    ModuleLibrary,
    ObjectLibrary,
    Utility,
    GlobalTarget,
    InterfaceLibrary,
    UnknownLibrary,
    Invalid
  }
}
