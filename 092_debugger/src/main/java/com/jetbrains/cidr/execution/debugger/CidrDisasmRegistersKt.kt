/*
 * Shows, for a stopped disassembly frame, the registers its current instruction line uses as child
 * values of a debugger node. The work runs in a coroutine on the plugin service's scope: it loads
 * the program counter's address into the frame's memory document and commits the document. It then
 * asks the register providers which registers that line uses and fetches only those from the
 * driver. Each register is tagged with the position of its line's address and added as a child
 * value.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.components.service
import com.intellij.psi.PsiDocumentManager
import com.intellij.xdebugger.frame.XCompositeNode
import com.jetbrains.cidr.execution.CidrDebuggerPluginService
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRegisterValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrValue
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc
import com.jetbrains.cidr.execution.debugger.memory.MemoryViewFile
import kotlinx.coroutines.launch

fun loadRegistersForDisasm(driver: DebuggerDriver, frame: CidrStackFrame, node: XCompositeNode) {
  val process = frame.process

  // If the frame is not shown in a memory view with a document, it returns before launching, so
  // the node gets no children at all.
  val file = frame.disasmPosition.file as? MemoryViewFile ?: return
  val memoryDoc = file.memoryDoc ?: return
  val cs = process.project.service<CidrDebuggerPluginService>().coroutineScope
  cs.launch {
    if (node.isObsolete || !process.session.isSuspended) {
      return@launch
    }
    memoryDoc.loadAddress(frame.frame.programCounter)
    // Committing lets the PSI file match the freshly loaded text before getRegistersInfo reads it.
    memoryDoc.docAccess.edit { PsiDocumentManager.getInstance(memoryDoc.project).commitDocument(document) }
    // Checked again because the node may have gone stale, or the session resumed, while the
    // address was being loaded.
    if (node.isObsolete || !process.session.isSuspended) {
      return@launch
    }

    val vars = mutableListOf<CidrValue>()
    try {
      val registersInfo = memoryDoc.getRegistersInfo(frame)
      val usedRegisters = registersInfo.mapTo(mutableSetOf()) { it.registerName }
      val registers = driver.getRegisters(frame.thread, frame.frame, usedRegisters)
      val regValByName = registers.associateBy { it.name }
      val shownRegisters = mutableSetOf<String>()

      for (registerInfo in registersInfo) {
        // A register named by several infos is shown once, at the first info that has both a
        // fetched value and a line address.
        if (registerInfo.registerName in shownRegisters) continue

        val registerValue = regValByName[registerInfo.registerName] ?: continue
        val pc = memoryDoc.getAddressForLine(registerInfo.line) ?: continue
        registerValue.putUserData(CidrRegisterValue.INLINE_DATA_POSITION, memoryDoc.getAddressPosition(pc))
        val displayName = registerValue.referenceExpression
        vars.add(CidrRegisterValue(frame.process, frame, registerValue, displayName))
        // Marked shown only after success, so a register skipped for lack of an address can still
        // appear at a later info.
        shownRegisters.add(registerInfo.registerName)
      }
    }
    catch (e: Exception) {
      CidrDebuggerLog.LOG.warn("Failed to compute registers for disasm", e)
    }
    finally {
      // Runs even after a failure, so the node gets whatever was collected, possibly an empty
      // list.
      CidrValue.addAllTo(vars, node, true)
    }
  }
}

/**
 * Reads under the document's read access and falls back to an empty list when the document has no
 * PSI file.
 */
private fun CidrMemoryDoc<*>.getRegistersInfo(frame: CidrStackFrame): List<CidrDisasmRegisterProvider.CidrRegisterInfo> = docAccess.read {
  PsiDocumentManager.getInstance(this@getRegistersInfo.project).getPsiFile(document)?.let { file ->
    CidrDisasmRegisterProvider.getRegistersFromProviders(file, frame.disasmPosition.line)
  }
  ?: emptyList()
}
