/*
 * Failures reported when setting up an XPC bridge service connection.
 */
package com.jetbrains.cidr.xcode

enum class XPCServiceConnectionError {
  BRIDGE_SERVICE_FILE_ERROR,
  BRIDGE_SERVICE_PLIST_FILE_ERROR,
}
