/*
 * Narrows the debugger's local variable values to the names clangd reports for a source line, used
 * only after canFilterAtPos confirms the registry flag, clangd support and that the running
 * service hasn't banned the file.
 */
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResult
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import java.util.concurrent.CompletableFuture

@Suppress("UnstableApiUsage")
class ClangLocalVarsFilterHandler : LocalVariablesFilterHandler {
  override fun canFilterAtPos(proj: Project, pos: XSourcePosition): Boolean {
    return Registry.`is`("clion.clangd.clangd.debugger.localVarsFilter") && ClangUtils.isClangdOn(proj)
           && ClangdBridge.isSupported(proj, pos.file)
           && !ClangLanguageServiceProvider.getIfStarted(proj).isFileBanned(pos.file.url)
  }

  override fun filterVars(proj: Project, pos: XSourcePosition, vars: List<LLValue>): CompletableFuture<List<LLValue>> {
    val service = ClangLanguageServiceProvider.getOrStart(proj)
    // Stays the unfiltered input unless the callback below replaces it before this method returns.
    var result: CompletableFuture<List<LLValue>> = CompletableFuture.completedFuture(vars)
    service.getLocalVariables(pos.file, pos.line) { given: ClangResult ->
      val a = given.iWillNotForgetToCancelTheFuture()
      // Keeps "this" plus names found by binarySearch, which needs clangdLocals sorted; e.g. vars
      // this, x, tmp with locals [x] give this, x. whenComplete releases the handle on success or
      // failure.
      result = a.asFuture().thenApply { clangdLocals: List<String> ->
        vars.filter { it.name == "this" || clangdLocals.binarySearch(it.name) >= 0 }
      }.whenComplete { _, _ ->
        a.release()
      }
    }
    return result
  }
}
