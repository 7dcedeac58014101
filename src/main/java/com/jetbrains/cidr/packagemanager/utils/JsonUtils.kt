package com.jetbrains.cidr.packagemanager.utils

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

/**
 * Reading of JSON trees that tolerates nodes of an unexpected kind.
 */
class JsonUtils {
  companion object {
    /** The node as an object, or null when it is something else. */
    fun safeObjectNode(node: JsonNode?): ObjectNode? = node as? ObjectNode

    /**
     * The array under [key]; when there is none, or the value is not an array, an empty array is
     * put there, so changes to the result change [node].
     */
    fun safeArrayNode(node: ObjectNode, key: String): ArrayNode =
      node.get(key) as? ArrayNode ?: node.putArray(key)

    /** The text of a text node; null for a missing node or one of another kind. */
    fun getNlsSafeTextNodeNullable(node: JsonNode?): String? = (node as? TextNode)?.textValue()

    @JvmName("getNlsSafeTextNodeNullableOf")
    fun JsonNode.getNlsSafeTextNodeNullable(): String? = getNlsSafeTextNodeNullable(this)
  }
}
