package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import java.util.concurrent.CompletableFuture

/**
 * Holds how the initialized CMake workspace loads its project (the reload flag it runs with): the
 * first completion of [future] wins, later ones are ignored.
 */
@Service(Service.Level.PROJECT)
class CMakeWorkspaceLoadDependencyService {
  val future: CompletableFuture<ReloadFlag> = CompletableFuture()
}
