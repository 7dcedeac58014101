package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object CidrProjectModelBundle {
  const val BUNDLE: String = "messages.CidrProjectModelBundle"
  private val instance = DynamicBundle(CidrProjectModelBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String {
    return instance.getMessage(key, *params)
  }
}
