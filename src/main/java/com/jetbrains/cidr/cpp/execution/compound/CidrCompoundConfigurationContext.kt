package com.jetbrains.cidr.cpp.execution.compound

/**
 * The build system a compound run configuration belongs to, told apart by its id.
 */
interface CidrCompoundConfigurationContext {
  val id: String
}
