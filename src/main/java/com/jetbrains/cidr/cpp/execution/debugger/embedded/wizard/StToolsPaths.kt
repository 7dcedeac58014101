package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

/**
 * Where the wizard found the ST tools on this machine (found again each time, never saved).
 */
class StToolsPaths
