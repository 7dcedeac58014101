package com.jetbrains.cidr.cpp.execution.remote

import com.intellij.ui.AddEditRemovePanel
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.execution.debugger.remote.CidrRemotePathMapping
import org.jdom.Element

private const val PATH_MAPPINGS_ELEMENT = "pathMappings"
private const val MAPPING_ELEMENT = "mapping"
private const val REMOTE_ATTRIBUTE = "remote"
private const val LOCAL_ATTRIBUTE = "local"

/** Stores the path mappings as children of this element. */
fun Element.save(mappings: List<CidrRemotePathMapping>) {
  val mappingsElement = Element(PATH_MAPPINGS_ELEMENT)
  mappings.forEach {
    mappingsElement.addContent(Element(MAPPING_ELEMENT).setAttribute(REMOTE_ATTRIBUTE, it.remote).setAttribute(LOCAL_ATTRIBUTE, it.local))
  }
  addContent(mappingsElement)
}

/** The path mappings stored in this element; none when it has none. */
fun Element.load(): List<CidrRemotePathMapping> =
  getChild(PATH_MAPPINGS_ELEMENT)?.getChildren(MAPPING_ELEMENT)?.filterIsInstance<Element>()?.map {
    CidrRemotePathMapping(it.getAttributeValue(REMOTE_ATTRIBUTE) ?: "", it.getAttributeValue(LOCAL_ATTRIBUTE) ?: "")
  } ?: emptyList()

/**
 * A table of path mappings, a remote and a local column, both edited in place; a new row starts empty.
 * [additionalButton] names the extra action of the table (it is not offered in this version).
 */
fun createPathMappingsComponent(additionalButton: String? = null): AddEditRemovePanel<CidrRemotePathMapping> {
  val model = object : AddEditRemovePanel.TableModel<CidrRemotePathMapping>() {
    override fun getColumnCount() = 2

    override fun getColumnName(columnIndex: Int): String =
      CLionExecutionBundle.message(if (columnIndex == 0) "gdbRemote.pathMappings.remote" else "gdbRemote.pathMappings.local")

    override fun getField(o: CidrRemotePathMapping, columnIndex: Int): Any = if (columnIndex == 0) o.remote else o.local

    override fun setValue(aValue: Any?, data: CidrRemotePathMapping, columnIndex: Int) {
      if (columnIndex == 0) data.remote = aValue?.toString() ?: "" else data.local = aValue?.toString() ?: ""
    }

    override fun isEditable(column: Int) = true
  }
  return object : AddEditRemovePanel<CidrRemotePathMapping>(model, ArrayList()) {
    override fun addItem() = CidrRemotePathMapping()

    override fun removeItem(o: CidrRemotePathMapping) = true

    override fun editItem(o: CidrRemotePathMapping) = o
  }
}
