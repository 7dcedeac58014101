package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos.freertos

import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver

/**
 * The thread handling for the FreeRTOS POSIX port: each task runs as a host thread that gdb lists and switches to
 * itself, so the driver's own thread, frame and value commands serve, with no task context switching.
 */
class FreeRtosPosixPort : GDBDriver.ThreadFrameInfoDriverDelegate
