// Stand-in for the host platform's Kotlin service look-up helpers.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java)
  ?: throw IllegalStateException("Cannot find service ${T::class.java.name}")

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

/**
 * Unlike the platform, which returns only an instance already created, this and the
 * ComponentManager variant create the service through getService.
 */
inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Cannot find service ${T::class.java.name}")

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getService(T::class.java)

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = service<T>()
