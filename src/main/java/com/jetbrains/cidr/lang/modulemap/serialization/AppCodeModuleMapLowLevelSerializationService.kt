/*
 * Supplies the AppCode-specific serializer to the module map low-level serialization service.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

class AppCodeModuleMapLowLevelSerializationService : ModuleMapLowLevelSerializationService() {
  override fun createSerializer(): ModuleMapSerializer = AppCodeModuleMapSerializer()
}
