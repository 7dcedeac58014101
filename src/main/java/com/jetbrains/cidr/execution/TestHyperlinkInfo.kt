/*
 * Hyperlink holding a file path, line and column, whose navigation does nothing, so only the
 * stored values matter.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.project.Project

data class TestHyperlinkInfo(var filePath: String?, var line: Int, var column: Int) : HyperlinkInfo {
    override fun navigate(project: Project) {
        // skip for tests
    }
}
