/*
 * Collects per-file statistics about DFA runs, bucketed by run status and by whether the analysis
 * saw errors, and periodically reports them. recordRunInfo reads BDD operation and memory counts
 * from the provider, the document's line count and five domain attribute counts, and adds them to
 * the aggregator for its (hasErrors, status) bucket. The buckets live in a ConcurrentHashMap
 * stored as user data on the VirtualFile, so they accumulate across runs. flushStatistics turns
 * each non-empty bucket into one DFARunAggregationStatistics record, logs it through
 * DFAStatisticsCollector, and then drops the whole map.
 */
package com.jetbrains.cidr.lang.dfa.stat

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.dfa.DFAStatus
import com.jetbrains.cidr.lang.dfa.OCDFAUtilsBase
import com.jetbrains.sourceglider.ManagerInstancesProvider
import com.jetbrains.sourceglider.contextSensitive.input.GlobalInput
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class DfaStatisticService {
  companion object {
    private val LOG = Logger.getInstance(DfaStatisticService::class.java)
    /**
     * Maps a (hasErrors, status) pair to its aggregator and is attached to each VirtualFile, so
     * every file keeps its own buckets.
     */
    private val KEY = Key.create<ConcurrentHashMap<Pair<Boolean, DFAStatus>, DFARunInfoAggregator>>("DFA_RUNS_INFO")

    fun recordRunInfo(file: VirtualFile, status: DFAStatus, durationMs: Long, provider: ManagerInstancesProvider) {
      val doc = FileDocumentManager.getInstance().getDocument(file)
      val bddOpCount = provider.bddManager.operationsCnt
      val bddMem = provider.bddManager.memoryState
      // When no document is available, -1 is still recorded and goes into the line-count mean, as
      // do the -1 defaults of the domain counts below.
      val fileSize = doc?.lineCount ?: -1
      val domS = OCDFAUtilsBase.getDomainTypeNumOfAttrsOrDefault("BigInteger", provider, -1)
      val domV = OCDFAUtilsBase.getDomainTypeNumOfAttrsOrDefault("Variable", provider, -1)
      val domC = OCDFAUtilsBase.getDomainTypeNumOfAttrsOrDefault("Constant", provider, -1)
      val domM = OCDFAUtilsBase.getDomainTypeNumOfAttrsOrDefault("Method", provider, -1)
      val domI = OCDFAUtilsBase.getDomainTypeNumOfAttrsOrDefault("Integer", provider, -1)
      val relationOrNull = provider.relationsRepository.getRelationOrNull(GlobalInput.hasErrors.name)
      // A missing relation or an empty one both count as no errors, so a run is filed under
      // hasErrors=true only when the relation has at least one entry.
      val hasErrors = relationOrNull?.isEmpty == false
      val aggregator = getStatusStatisticAggregator(file, hasErrors, status)
      aggregator.addRunInfo(durationMs, bddOpCount, bddMem, fileSize, domS, domV, domC, domM, domI)
      LOG.debug("Collect statistics for ${file.name}: $status, hasErrors=$hasErrors, $durationMs ms, $bddMem byte, $bddOpCount ops, $fileSize loc, S=$domS, V=$domV, C=$domC, M=$domM, I=$domI")
    }

    fun flushStatistics(file: VirtualFile) {
      // Visits all 2 × DFAStatus.entries buckets, and the lookup creates an empty aggregator for
      // any bucket that is absent.
      for (hasErrors in listOf(false, true)) {
        for (status in DFAStatus.entries) {
          val aggregator = getStatusStatisticAggregator(file, hasErrors, status)
          // Skipping zero-count buckets keeps lookup-created aggregators and status combinations
          // that never ran out of the log.
          if (aggregator.recordCount == 0) continue

          val durationHist = aggregator.durationInMsRecorder.intervalHistogram
          val memoryHist = aggregator.memoryUsageInByteRecorder.intervalHistogram

          val stat = DFARunAggregationStatistics(
            file.path,
            status = status,
            hasErrors = hasErrors,
            runCount = aggregator.recordCount,
            durationMeanInMs = durationHist.mean.roundToLong(),
            durationMaxInMs = durationHist.maxValue,
            durationPercentile95InMs = durationHist.getValueAtPercentile(95.0),
            memUseMeanInByte = memoryHist.mean.roundToLong(),
            memUseMaxInByte = memoryHist.maxValue,
            memUsePercentile95InByte = memoryHist.getValueAtPercentile(95.0),
            bddOpCountMean = aggregator.bddOpCountRecorder.intervalHistogram.mean.roundToLong(),
            fileLineCountMean = aggregator.fileLineCountRecorder.intervalHistogram.mean.roundToInt(),
            domSCountMean = aggregator.domSRecorder.intervalHistogram.mean.roundToInt(),
            domVCountMean = aggregator.domVRecorder.intervalHistogram.mean.roundToInt(),
            domCCountMean = aggregator.domCRecorder.intervalHistogram.mean.roundToInt(),
            domMCountMean = aggregator.domMRecorder.intervalHistogram.mean.roundToInt(),
            domICountMean = aggregator.domIRecorder.intervalHistogram.mean.roundToInt(),
          )

          DFAStatisticsCollector.log(stat)
        }
      }
      // Removing the map makes the next flush cover only runs recorded after this one, and it also
      // discards the empty aggregators created by this loop.
      clearStatisticsData(file)
    }

    private fun getStatusStatisticAggregator(file: VirtualFile, hasErrors: Boolean, status: DFAStatus): DFARunInfoAggregator {
      if (file.getUserData(KEY) == null) {
        file.putUserData(KEY, ConcurrentHashMap<Pair<Boolean, DFAStatus>, DFARunInfoAggregator>())
      }
      val map = file.getUserData(KEY)!!
      // getOrPut on the shared map means repeated calls for the same pair return the same
      // aggregator.
      return map.getOrPut(Pair(hasErrors, status)) { DFARunInfoAggregator() }
    }

    private fun clearStatisticsData(file: VirtualFile) {
      file.putUserData(KEY, null)
    }
  }
}
