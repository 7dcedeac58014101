// Stand-in for the Swift language engine's SourceKitException: a SourceKit request that failed.
package com.jetbrains.swift.sourcekitd.wrapper

class SourceKitException(message: String?) : Exception(message)
