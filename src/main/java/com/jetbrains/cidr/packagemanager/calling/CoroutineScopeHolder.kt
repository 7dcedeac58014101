/*
 * A project-level service whose scope TaskBuilder uses to launch background tasks.
 */
package com.jetbrains.cidr.packagemanager.calling

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
internal class CoroutineScopeHolder(val scope: CoroutineScope)
