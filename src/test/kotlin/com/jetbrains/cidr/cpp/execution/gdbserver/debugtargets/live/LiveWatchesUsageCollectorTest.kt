/*
 * Fills LiveWatchesService with two expressions, a 250 ms sampling time and two shown columns.
 * Then it checks the single metric that LiveWatchesUsageCollector reports for the project.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class LiveWatchesUsageCollectorTest {
  @Test
  fun reportsWatchCountSamplingTimeAndShownColumnsBySimpleName(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val service = project.service<LiveWatchesService>()
    service.expressions = listOf(LiveWatchesService.LiveExpression("counter"), LiveWatchesService.LiveExpression("adc[0]"))
    service.samplingTimeMs = 250
    // The full ids 'livewatches.column.name.watch' and 'livewatches.column.name.min' must be
    // reported as 'watch' and 'min', in the saved order.
    service.columnFormats = listOf(LiveWatchColumnFormat("livewatches.column.name.watch"), LiveWatchColumnFormat("livewatches.column.name.min"))

    // single() asserts that exactly one metric is produced. build() turns its event data into a
    // map that is read by key.
    val data = LiveWatchesUsageCollector().getMetrics(project).single().data.build()
    assertEquals(2, data["expressions"])
    assertEquals(250, data["sampling_time_ms"])
    assertEquals(listOf("watch", "min"), data["visible_fields"])
  }
}
