package com.jetbrains.cidr.system

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine scope the project's uploads to remote hosts run in; it ends with the project.
 */
@Service(Service.Level.PROJECT)
class RemoteProjectUtilScopeService(val coroutineScope: CoroutineScope)
