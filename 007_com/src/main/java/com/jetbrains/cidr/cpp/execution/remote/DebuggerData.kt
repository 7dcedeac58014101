package com.jetbrains.cidr.cpp.execution.remote

/**
 * The debugger a run configuration or debug target uses; the debug-target settings keep and hand it on.
 */
class DebuggerData
