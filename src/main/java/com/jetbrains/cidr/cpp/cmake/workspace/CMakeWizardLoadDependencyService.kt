package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import java.util.concurrent.CompletableFuture

/**
 * Holds the decision of the project wizard about loading the CMake project: the first completion
 * of [future] wins, later ones are ignored.
 */
@Service(Service.Level.PROJECT)
class CMakeWizardLoadDependencyService {
  val future: CompletableFuture<ReloadFlag> = CompletableFuture()
}
