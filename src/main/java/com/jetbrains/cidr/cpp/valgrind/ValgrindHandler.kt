package com.jetbrains.cidr.cpp.valgrind

import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileFrame
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileProblemDescription
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileStack
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the <error> elements of memcheck's XML report into the data model. An error has its kind,
 * its text (<what>, or <xwhat><text> for leaks) with the stack after it, then any number of
 * <auxwhat> texts, each with the stack that follows it if one does. Source directories are mapped
 * to this machine.
 */
class ValgrindHandler(private val dataModel: MemoryProfileTreeDataModel,
                      private val environment: CidrToolEnvironment) : DefaultHandler() {
  private val path = ArrayList<String>()
  private val text = StringBuilder()
  private var kind: String? = null
  private var message: String? = null
  private var descriptionText: String? = null
  private val descriptions = mutableListOf<MemoryProfileProblemDescription>()
  private val frames = mutableListOf<MemoryProfileFrame>()
  private val frame = HashMap<String, String>()

  override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
    path.add(qName)
    text.setLength(0)
    if (qName == "error") {
      kind = null
      message = null
      descriptions.clear()
    }
  }

  override fun characters(ch: CharArray, start: Int, length: Int) {
    text.append(ch, start, length)
  }

  override fun endElement(uri: String?, localName: String?, qName: String) {
    val parent = path.getOrNull(path.size - 2)
    val value = text.toString().trim()
    text.setLength(0)
    path.removeAt(path.size - 1)
    if ("error" !in path && qName != "error") return
    when {
      qName == "kind" && parent == "error" -> kind = value
      qName == "what" || qName == "text" && parent == "xwhat" -> {
        message = value
        startDescription(value)
      }
      qName == "auxwhat" || qName == "text" && parent == "xauxwhat" -> startDescription(value)
      parent == "frame" -> frame[qName] = value
      qName == "frame" -> {
        val directory = frame["dir"]?.let { environment.toLocalPath(it) }
        frames.add(MemoryProfileFrame(frame["ip"], frame["fn"], directory, frame["file"], frame["line"], frame["obj"]))
        frame.clear()
      }
      qName == "stack" && parent == "error" -> {
        descriptions.add(MemoryProfileProblemDescription(descriptionText ?: message.orEmpty(), MemoryProfileStack(frames.toList())))
        descriptionText = null
        frames.clear()
      }
      qName == "error" -> {
        startDescription(null)
        kind?.let { dataModel.addError(MemoryProfileError(it, message.orEmpty(), descriptions.toList())) }
      }
    }
  }

  /** A text still waiting for its stack stands without one. */
  private fun startDescription(value: String?) {
    descriptionText?.let { descriptions.add(MemoryProfileProblemDescription(it, MemoryProfileStack(emptyList()))) }
    descriptionText = value
  }
}
