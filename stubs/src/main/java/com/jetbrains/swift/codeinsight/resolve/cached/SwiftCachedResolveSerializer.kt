// Stand-in for the Swift language engine's SwiftCachedResolveSerializer: writes and reads cached resolve results, here with Java object streams.
package com.jetbrains.swift.codeinsight.resolve.cached

import com.jetbrains.swift.psi.types.SwiftContext
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream

class SwiftCachedResolveSerializer {
  private var context: SwiftContext? = null

  /** Runs the block with the context the read or written results belong to. */
  fun <T> withContext(context: SwiftContext, block: SwiftCachedResolveSerializer.() -> T): T {
    val previous = this.context
    this.context = context
    try {
      return block()
    }
    finally {
      this.context = previous
    }
  }

  fun readFromStream(stream: InputStream): Any? = ObjectInputStream(stream).use { it.readObject() }

  fun writeToStream(stream: OutputStream, value: Any) {
    ObjectOutputStream(stream).use { it.writeObject(value) }
  }

  companion object {
    const val VERSION: Int = 1
  }
}
