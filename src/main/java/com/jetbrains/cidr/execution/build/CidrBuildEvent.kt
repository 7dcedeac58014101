package com.jetbrains.cidr.execution.build

import com.jetbrains.cidr.execution.CidrBuildConfiguration

/**
 * @property buildConfiguration The build configuration being built
 * @property taskType Type of build task running
 * @property buildId ID of the build
 */
data class CidrBuildEvent(
  val buildConfiguration: CidrBuildConfiguration,
  val taskType: CidrBuildTaskType,
  val buildId: CidrBuildId
)
