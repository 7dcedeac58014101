// Stand-in for the remote procedure call library's API descriptor: names a remote API by its interface.
package fleet.rpc

import kotlin.reflect.KClass

data class RemoteApiDescriptor<T : Any>(val apiClass: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
