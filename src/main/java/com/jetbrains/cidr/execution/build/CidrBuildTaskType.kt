package com.jetbrains.cidr.execution.build

/** What a build task does. */
enum class CidrBuildTaskType {
  BUILD,
  CLEAN,
  COMPILE
}
