/*
 * Acts on the result of an update to the restrict-updating-threads setting. On false, it stores
 * the opposite of newRUT back into ClangdSettings and sets the checkbox to match. On true, it
 * leaves both alone.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.util.function.Consumer
import javax.swing.JCheckBox

class RestrictUpdatingThreadsConsumer(private val project: Project,
                                      private val newRUT: Boolean,
                                      private val cb: JCheckBox) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        if (!it) {
            // update failed
            ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = !newRUT
            // roll back
            cb.model.isSelected = !newRUT
        }
    }
}
