package com.jetbrains.cidr.cpp.execution.external.build

/**
 * A change of the external targets, published by [CLionExternalBuildManager].
 */
sealed class CLionExternalBuildManagerEvent

data class TargetAdded(val target: CLionExternalBuildTarget) : CLionExternalBuildManagerEvent()

data class TargetRemoved(val target: CLionExternalBuildTarget) : CLionExternalBuildManagerEvent()

/**
 * The same target (same id) under a new name; its configurations may have changed too.
 */
data class TargetRenamed(val from: CLionExternalBuildTarget, val to: CLionExternalBuildTarget) : CLionExternalBuildManagerEvent()

/**
 * The same target under the same name with other configurations or default type.
 */
data class TargetChanged(val from: CLionExternalBuildTarget, val to: CLionExternalBuildTarget) : CLionExternalBuildManagerEvent()

/**
 * Only the order of the targets changed.
 */
object TargetsReordered : CLionExternalBuildManagerEvent()
