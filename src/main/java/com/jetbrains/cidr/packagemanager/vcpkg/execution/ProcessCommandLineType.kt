package com.jetbrains.cidr.packagemanager.vcpkg.execution

/**
 * The programs the package manager runs: the vcpkg tool of a vcpkg root, git, and the bootstrap
 * script that builds the vcpkg tool.
 */
enum class ProcessCommandLineType {
  VCPKG,
  GIT,
  BOOTSTRAP,
}
