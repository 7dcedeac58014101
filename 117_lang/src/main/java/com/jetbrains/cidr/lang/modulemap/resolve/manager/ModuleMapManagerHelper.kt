/*
 * Builds module maps through an overridable application service. `buildModuleMap` defaults to
 * `doBuildModuleMap`, which runs a `DoBuildModuleMapComputable` inside a read action and casts its
 * result to `ModuleMap`. `findDelegatingConfiguration` returns null unless a subclass overrides
 * it. Callers reach the registered implementation through `instance`.
 */
package com.jetbrains.cidr.lang.modulemap.resolve.manager

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

open class ModuleMapManagerHelper {

    /**
     * The base implementation never finds a delegating configuration; subclasses registered as the
     * service may return a different configuration for the header root.
     */
    open fun findDelegatingConfiguration(root:HeadersSearchRoot,configuration: OCResolveConfiguration):OCResolveConfiguration?{
        return null
    }

    open fun buildModuleMap(root: ModuleMapRoot, configuration: OCResolveConfiguration?, serializationSession: SerializationSession?, inclusionContext: OCInclusionContext?) : ModuleMap{
        return doBuildModuleMap(root, configuration, serializationSession, inclusionContext)
    }
    companion object {
        /**
         * The service is looked up again on every access rather than cached; a missing
         * registration throws a `RuntimeException` naming the class and its classloader.
         */
        val instance: ModuleMapManagerHelper
            get() = ApplicationManager.getApplication().getService(
                ModuleMapManagerHelper::class.java) ?: throw RuntimeException("Cannot find service " +
                ModuleMapManagerHelper::class.java.name
                + " (classloader=" + ModuleMapManagerHelper::class.java.classLoader + ")")

        fun doBuildModuleMap(root:ModuleMapRoot,configuration: OCResolveConfiguration?,serializationSession: SerializationSession?,inclusionContext: OCInclusionContext?):ModuleMap{
            // Running the computable under a read action lets callers on any thread build the map
            // while model reads are guarded.
            return ApplicationManager.getApplication().runReadAction(DoBuildModuleMapComputable(root,configuration,serializationSession,inclusionContext)) as ModuleMap
        }
    }

}
