package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/** Contributes work that loading the profiles of a newly opened CMake project waits for. */
interface FutureProvider<T> {
  fun getFuture(project: Project): CompletableFuture<T>
}
