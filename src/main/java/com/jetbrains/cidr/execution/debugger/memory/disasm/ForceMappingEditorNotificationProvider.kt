/*
 * Shows an info banner above disassembly memory-view editors when the debugger's current stack
 * frame reports a source path but hasSourceFile() returns false. The provider acts only on files
 * of the disassembly type that are MemoryViewFile instances and carry a CidrDebugProcess in their
 * user data, and it reads the current CidrStackFrame from that process's session. The banner text
 * depends on whether the path resolves to an existing local non-directory file. In that case it
 * adds a link that maps the frame to that file. It always adds a link that maps the frame to a
 * file picked in a chooser, and both links hand the frame path and hash to the process's source
 * file locator.
 */
package com.jetbrains.cidr.execution.debugger.memory.disasm

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotifications
import com.intellij.util.PathUtil
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.memory.MemoryViewFile
import java.nio.file.Paths

class ForceMappingEditorNotificationProvider : EditorNotifications.Provider<EditorNotificationPanel>(), DumbAware {
    companion object {
        /**
         * Identifies this provider's panel to the editor notification framework, so one banner of
         * this kind exists per editor.
         */
        private val KEY = Key.create<EditorNotificationPanel>("cidr.debugger.disasm.force.mapping")
    }

    override fun getKey(): Key<EditorNotificationPanel> {
        return KEY
    }

    override fun createNotificationPanel(file: VirtualFile, fileEditor: FileEditor, project: Project): EditorNotificationPanel? {
        if (!FileTypeRegistry.getInstance().isFileOfType(file, DisasmFileType.INSTANCE)) {
            return null
        }
        if (file !is MemoryViewFile) {
            return null
        }

        val process = file.getUserData(CidrDebugProcess.DEBUG_PROCESS_KEY) as? CidrDebugProcess ?: return null

        val stackFrame = process.session.currentStackFrame as? CidrStackFrame ?: return null
        // A frame with no file becomes an empty path, which fails the check below, so no banner is
        // shown.
        val sourcePath = stackFrame.frame.file ?: ""

        if (sourcePath.isNotEmpty() && !stackFrame.hasSourceFile()) {
            // The second argument lets the virtual file system refresh, so a file that exists on
            // disk but is not yet indexed can still be found.
            val localFile = VfsUtil.findFile(Paths.get(sourcePath), true)
            // A directory at the path counts as missing, which selects the plain message and hides
            // the "use it anyway" link.
            val exists = localFile != null && localFile.exists() && !localFile.isDirectory

            val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Info)
            if (exists) {
                panel.text = CidrDebuggerBundle.message("debug.editor.notification.force.mapping.exists", PathUtil.getFileName(sourcePath))
            }
            else {
                panel.text = CidrDebuggerBundle.message("debug.editor.notification.force.mapping", PathUtil.getFileName(sourcePath))
            }

            // The hash is read once here, so both links map the frame that was current when the
            // banner was built, even if the user clicks later.
            val frameHash = stackFrame.frame.hash
            if (localFile != null && exists) {
                panel.createActionLabel(CidrDebuggerBundle.message("debug.editor.notification.force.mapping.use.it.anyway")) {
                    process.sourceFileLocator.forceFileMapping(sourcePath, frameHash, localFile, false)
                }
            }
            panel.createActionLabel(CidrDebuggerBundle.message("debug.editor.notification.force.mapping.select.file")) {
                val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                val dialog = FileChooserFactory.getInstance().createFileChooser(descriptor, project, fileEditor.component)
                // The chooser opens at the guessed project directory; cancelling yields no files,
                // and the lambda then returns without mapping anything.
                val files = dialog.choose(project, ProjectUtil.guessProjectDir(project))
                val selectedFile = files.firstOrNull() ?: return@createActionLabel
                process.sourceFileLocator.forceFileMapping(sourcePath, frameHash, selectedFile, true)
            }

            return panel
        }

        // Returning null means no banner for frames that have a source file or report no path.
        return null
    }
}
