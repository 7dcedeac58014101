/*
 * Collects the files for the initial symbol build, keeps only those not needing a root lookup as
 * source files (filtered in a cancelable read action), and stores both lists on the shared
 * building info.
 */
package com.jetbrains.cidr.lang.symbols.symtable.building

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.preprocessor.OCRootUtil
import kotlin.jvm.JvmStatic

object OCFileCollectingActivity {
  @JvmStatic
  fun build(indicator: OCBuildingActivityProgressIndicator, userData: OCInitialBuildingInfo) {
    val project: Project = userData.project

    indicator.text = OCBundle.message("symbol.table.activity.collecting.files")

    indicator.startTiming("Collecting files")

    val allFiles = OCSymbolLoadingActivity.getFilesToBuildCachesForSafely(project, indicator)

    val sourceFiles = OCSymbolTableBuildingUtil.runCancelableReadAction(project, indicator) {
      // Files that still need a root are dropped from sourceFiles but stay in allFiles.
      allFiles.filterNot { OCRootUtil.isNeedToFindRoot(it, project) }
    }

    userData.allFiles = allFiles
    userData.sourceFiles = sourceFiles

    indicator.logTiming()
  }
}
