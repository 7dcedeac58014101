/*
 * Handles ExternalModule nodes stored under OC_MODULE_KEY, mapping them to IDE modules. It
 * overrides only the data key and keeps the rest of the AbstractProjectDataService behaviour.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.module.Module
import com.jetbrains.cidr.external.system.model.ExternalModule

class SwiftPackageManagerProjectDataService :
    AbstractProjectDataService<ExternalModule, Module>() {
    override fun getTargetDataKey(): Key<ExternalModule> {
        return ExternalModule.OC_MODULE_KEY
    }
}
