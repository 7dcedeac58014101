package com.jetbrains.cidr.project

import com.intellij.openapi.module.ModuleType

/**
 * The type of the module the roots synchronizer creates.
 */
object CidrModuleTypeProvider {
  private val MODULE_TYPE = object : ModuleType<Any>("CPP_MODULE") {}

  @JvmStatic
  fun getModuleType(): ModuleType<*> = MODULE_TYPE
}
