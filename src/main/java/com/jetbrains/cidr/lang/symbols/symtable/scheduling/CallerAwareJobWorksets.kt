package com.jetbrains.cidr.lang.symbols.symtable.scheduling

import com.google.common.collect.ImmutableList
import java.util.concurrent.ForkJoinPool

/** Worksets per thread of the common pool that a job aims at, so that idle threads find some to steal. */
private const val WORKSETS_PER_THREAD = 4

/**
 * The size above which a [CallerAwareJob] workset is split further: the estimated size spread over a few worksets per
 * thread of the common pool; at least 1, so that splitting stops. With 100 inputs and 4 threads it is 6.
 */
internal fun calculateWorkerQuota(estimatedWorksetSize: Int): Int =
  maxOf(1, estimatedWorksetSize / (ForkJoinPool.getCommonPoolParallelism() * WORKSETS_PER_THREAD))

/** The two halves of a workset larger than [quota], or null when it is small enough to process at once. */
internal fun <I : Any> splitWorkset(workset: ImmutableList<out I>, quota: Int): Pair<ImmutableList<out I>, ImmutableList<out I>>? {
  if (workset.size <= quota) return null
  val split = workset.size / 2
  return Pair(workset.subList(0, split), workset.subList(split, workset.size))
}
