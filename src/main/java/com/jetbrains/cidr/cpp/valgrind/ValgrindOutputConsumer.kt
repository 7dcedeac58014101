package com.jetbrains.cidr.cpp.valgrind

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.util.Consumer
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/**
 * Takes the text of one memcheck XML report as it comes, whole or in parts, and hands each complete
 * <error> element to the handler; the rest waits for more text until the consumer is disposed.
 */
class ValgrindOutputConsumer(private val handler: ValgrindHandler, parentDisposable: Disposable) : Consumer<String>, Disposable {
  private val buffer = StringBuilder()
  private val parser = SAXParserFactory.newInstance().newSAXParser()
  private var disposed = false

  init {
    Disposer.register(parentDisposable, this)
  }

  @Synchronized
  override fun consume(text: String) {
    if (disposed) return
    buffer.append(text)
    while (true) {
      val start = buffer.indexOf(ERROR_START)
      val end = buffer.indexOf(ERROR_END, start)
      if (start < 0 || end < 0) break
      val element = buffer.substring(start, end + ERROR_END.length)
      buffer.delete(0, end + ERROR_END.length)
      try {
        parser.parse(InputSource(StringReader(element)), handler)
      }
      catch (e: SAXException) {
        LOG.warn("Cannot read a Valgrind error: $element", e)
      }
    }
  }

  @Synchronized
  override fun dispose() {
    disposed = true
    buffer.setLength(0)
  }

  private companion object {
    val LOG = Logger.getInstance(ValgrindOutputConsumer::class.java)
    const val ERROR_START = "<error>"
    const val ERROR_END = "</error>"
  }
}
