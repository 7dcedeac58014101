// Stand-in for the host's generated ReSharperAttributesIds: ids of the backend's highlighter attributes.
package com.jetbrains.rider.daemon.generated

object ReSharperAttributesIds {
  const val DEAD_CODE: String = "ReSharper Dead Code"
}
