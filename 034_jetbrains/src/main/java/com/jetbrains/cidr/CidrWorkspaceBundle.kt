package com.jetbrains.cidr

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey
import kotlin.jvm.JvmStatic

private const val BUNDLE = "messages.CidrWorkspaceBundle"

object CidrWorkspaceBundle {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return instance.getMessage(key, *params)
  }

  private val instance = DynamicBundle(CidrWorkspaceBundle::class.java, BUNDLE)
}
