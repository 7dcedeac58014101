/*
 * Three value states: UNCHANGED, CHANGED and ERROR.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

internal enum class ValueState { UNCHANGED, CHANGED, ERROR; }
