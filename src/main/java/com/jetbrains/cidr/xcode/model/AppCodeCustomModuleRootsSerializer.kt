/*
 * Registers the custom module roots serializer under the identifier "AppCode".
 */
package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.workspaceModelBridge.CidrCustomModuleRootsSerializer

class AppCodeCustomModuleRootsSerializer : CidrCustomModuleRootsSerializer() {
  override val id: String
    get() = "AppCode"
}
