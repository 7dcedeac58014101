package com.jetbrains.cidr.execution.debugger.remote

/**
 * One mapping between a path as the debugged program's machine names it ([remote]) and the same path on this machine
 * ([local]).
 */
data class CidrRemotePathMapping(var remote: String = "", var local: String = "")
