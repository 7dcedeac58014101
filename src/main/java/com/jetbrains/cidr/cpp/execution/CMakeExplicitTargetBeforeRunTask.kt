package com.jetbrains.cidr.cpp.execution

/**
 * A task run before a run configuration starts: builds a CMake target as its state says.
 */
class CMakeExplicitTargetBeforeRunTask {
  val state: CMakeExplicitTargetBeforeRunTaskState = CMakeExplicitTargetBeforeRunTaskState()
}
