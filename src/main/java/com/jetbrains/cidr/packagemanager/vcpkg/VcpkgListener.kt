/*
 * Message-bus listener told when all vcpkg packages have been reloaded, published and subscribed
 * through TOPIC.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.util.messages.Topic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface VcpkgListener {
  fun allPackagesReloaded()

  companion object {
    val TOPIC: Topic<VcpkgListener> = Topic.create("VcpkgListener", VcpkgListener::class.java)
  }
}
