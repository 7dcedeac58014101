// Stand-in for the host platform's workspace model storage: entities, builders, entity types and the entity stores.
package com.intellij.platform.workspace.storage

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

interface EntitySource {
  val virtualFileUrl: com.intellij.platform.workspace.storage.url.VirtualFileUrl?
    get() = null
}

interface WorkspaceEntity {
  val entitySource: EntitySource

  interface Builder<T : WorkspaceEntity> {
    var entitySource: EntitySource
  }
}

interface SymbolicEntityId<out E : WorkspaceEntityWithSymbolicId> {
  val presentableName: String
}

interface WorkspaceEntityWithSymbolicId : WorkspaceEntity {
  val symbolicId: SymbolicEntityId<WorkspaceEntityWithSymbolicId>
}

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeApiVersion(val version: Int)

@Target(AnnotationTarget.PROPERTY)
annotation class EqualsBy

/** An entity kind: builds empty builders of its builder interface, which keep the values given to them. */
abstract class EntityType<E : WorkspaceEntity, B : WorkspaceEntity.Builder<E>> {
  private fun typeArgument(index: Int): Class<*> {
    var type: java.lang.reflect.Type? = javaClass.genericSuperclass
    while (type !is ParameterizedType || type.rawType != EntityType::class.java) {
      type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as Class<*>).genericSuperclass
    }
    val argument = type.actualTypeArguments[index]
    return (argument as? ParameterizedType)?.rawType as? Class<*> ?: argument as Class<*>
  }

  @Suppress("UNCHECKED_CAST")
  open val entityClass: Class<E>
    get() = typeArgument(0) as Class<E>

  // Entity types name their implementation classes either as properties or as functions: the functions read the properties
  // unless overridden, and the property getters keep other JVM names so that both forms can be overridden.
  @Suppress("INAPPLICABLE_JVM_NAME")
  @JvmName("entityImplClassOf")
  open fun getEntityImplClass(): Class<*> = entityImplClass

  @Suppress("INAPPLICABLE_JVM_NAME")
  @JvmName("entityImplBuilderClassOf")
  open fun getEntityImplBuilderClass(): Class<*> = entityImplBuilderClass

  @Suppress("INAPPLICABLE_JVM_NAME")
  open val entityImplClass: Class<*>
    @JvmName("entityImplClassValue") get() = entityClass

  @Suppress("INAPPLICABLE_JVM_NAME")
  open val entityImplBuilderClass: Class<*>
    @JvmName("entityImplBuilderClassValue") get() = typeArgument(1)

  /** A new builder of the implementation's builder class when the type names one, else a stand-in builder keeping its values. */
  @Suppress("UNCHECKED_CAST")
  fun builder(): B {
    val builderClass = getEntityImplBuilderClass()
    if (!builderClass.isInterface) {
      val constructor = builderClass.getDeclaredConstructor()
      constructor.isAccessible = true
      return constructor.newInstance() as B
    }
    return EntityData.newBuilder(typeArgument(1), entityClass, LinkedHashMap()) as B
  }
}

/** Keeps the values of stand-in entities and builders: each one is a proxy over a map of its properties. */
object EntityData {
  private val nextId = java.util.concurrent.atomic.AtomicLong()

  /** [id] names the entity through all its modified copies; a builder made from an entity carries the entity's id. */
  private class Handler(val type: Class<*>, val entityClass: Class<*>, val isBuilder: Boolean,
                        val values: MutableMap<String, Any?>, val id: Long) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
      val name = method.name
      when {
        name == "equals" && args?.size == 1 -> {
          val other = handler(args[0])
          return proxy === args[0] || !isBuilder && other != null && !other.isBuilder && other.id == id
        }
        name == "hashCode" && args == null -> return if (isBuilder) System.identityHashCode(proxy) else id.hashCode()
        name == "toString" && args == null -> return entityClass.simpleName + values
      }
      val property = propertyName(method)
      if (property != null && args == null && values.containsKey(property)) return values[property]
      if (property != null && name.startsWith("set") && args?.size == 1) {
        values[property] = args[0]
        return null
      }
      if (method.isDefault) return InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
      if (property != null && args == null) {
        val returnType = method.returnType
        return when {
          List::class.java.isAssignableFrom(returnType) || Collection::class.java == returnType ->
            ArrayList<Any?>().also { values[property] = it }
          Set::class.java.isAssignableFrom(returnType) -> LinkedHashSet<Any?>().also { values[property] = it }
          returnType == java.lang.Boolean.TYPE -> false
          returnType == Integer.TYPE -> 0
          returnType == java.lang.Long.TYPE -> 0L
          else -> null
        }
      }
      return null
    }
  }

  private fun propertyName(method: Method): String? {
    val name = method.name
    val stem = when {
      name.startsWith("get") && name.length > 3 -> name.substring(3)
      name.startsWith("set") && name.length > 3 -> name.substring(3)
      name.startsWith("is") && name.length > 2 -> return name
      else -> return null
    }
    return stem.replaceFirstChar { it.lowercaseChar() }
  }

  private fun handler(value: Any?): Handler? =
    if (value != null && Proxy.isProxyClass(value.javaClass)) Proxy.getInvocationHandler(value) as? Handler else null

  fun newBuilder(builderClass: Class<*>, entityClass: Class<*>, values: MutableMap<String, Any?>): Any =
    newBuilder(builderClass, entityClass, values, nextId.incrementAndGet())

  private fun newBuilder(builderClass: Class<*>, entityClass: Class<*>, values: MutableMap<String, Any?>, id: Long): Any =
    Proxy.newProxyInstance(builderClass.classLoader, arrayOf(builderClass), Handler(builderClass, entityClass, true, values, id))

  private fun newEntity(entityClass: Class<*>, values: MutableMap<String, Any?>, id: Long): Any =
    Proxy.newProxyInstance(entityClass.classLoader, arrayOf(entityClass), Handler(entityClass, entityClass, false, values, id))

  /** The stored value of a property of a stand-in entity or builder. */
  fun get(owner: Any, property: String): Any? = handler(owner)?.values?.get(property)

  /** Stores a property value in a stand-in entity or builder. */
  fun set(owner: Any, property: String, value: Any?) {
    handler(owner)?.values?.put(property, value)
  }

  /** The property values of a stand-in entity or builder. */
  fun valuesOf(owner: Any): Collection<Any?> = handler(owner)?.values?.values.orEmpty()

  fun isBuilder(value: Any?): Boolean = handler(value)?.isBuilder == true

  fun entityClassOf(value: Any): Class<*> = handler(value)?.entityClass ?: value.javaClass

  /** A builder over a copy of the entity's values, typed as the given builder interface. */
  fun builderOf(builderClass: Class<*>, entity: Any): Any {
    val h = handler(entity) ?: throw IllegalArgumentException("Not a stored entity: $entity")
    val values = LinkedHashMap<String, Any?>()
    for ((key, value) in h.values) values[key] = if (value is List<*>) ArrayList(value) else value
    return newBuilder(builderClass, h.entityClass, values, h.id)
  }

  /** Makes the entities of [entities] that hold an older copy of [entity] hold [entity] instead. */
  fun replaceReferences(entities: List<WorkspaceEntity>, entity: WorkspaceEntity) {
    for (holder in entities) {
      val values = handler(holder)?.values ?: continue
      for ((key, value) in values) {
        if (value == entity && value !== entity) values[key] = entity
        else if (value is List<*> && value.any { it == entity && it !== entity }) values[key] = value.map { if (it == entity) entity else it }
      }
    }
  }

  /** Turns a builder (and the builders it holds) into entities; [added] receives every entity made. */
  fun materialize(value: Any?, added: MutableList<WorkspaceEntity>): Any? {
    val h = handler(value)
    if (h != null && h.isBuilder) {
      val values = LinkedHashMap<String, Any?>()
      val entity = newEntity(h.entityClass, values, h.id) as WorkspaceEntity
      for ((key, v) in h.values) values[key] = materialize(v, added)
      added.add(entity)
      return entity
    }
    if (value is List<*> && value.any { isBuilder(it) }) return value.map { materialize(it, added) }
    return value
  }
}

interface EntityStorage {
  fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E>

  fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E?

  fun getVirtualFileUrlIndex(): VirtualFileUrlIndex = VirtualFileUrlIndex(this)
}

interface ImmutableEntityStorage : EntityStorage

interface MutableEntityStorage : EntityStorage {
  fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T

  fun removeEntity(e: WorkspaceEntity): Boolean

  fun <M : WorkspaceEntity.Builder<out T>, T : WorkspaceEntity> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T

  fun applyChangesFrom(builder: MutableEntityStorage)

  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage)

  fun toSnapshot(): ImmutableEntityStorage

  companion object {
    @JvmStatic
    fun create(): MutableEntityStorage = StandInEntityStorage(ArrayList())

    @JvmStatic
    fun from(storage: ImmutableEntityStorage): MutableEntityStorage =
      StandInEntityStorage(ArrayList((storage as StandInEntityStorage).all))
  }
}

fun ImmutableEntityStorage.toBuilder(): MutableEntityStorage = MutableEntityStorage.from(this)

/** A store holding its entities in a list, in the order they were added. */
class StandInEntityStorage(internal val all: MutableList<WorkspaceEntity>) : MutableEntityStorage, ImmutableEntityStorage {
  override fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E> =
    all.toList().asSequence().filter { entityClass.isInstance(it) }.map { entityClass.cast(it) }

  @Suppress("UNCHECKED_CAST")
  override fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E? =
    all.firstOrNull { it is WorkspaceEntityWithSymbolicId && it.symbolicId == id } as E?

  @Suppress("UNCHECKED_CAST")
  override fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T {
    val added = ArrayList<WorkspaceEntity>()
    if (entity is com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase<*, *>) {
      val result = entity.toEntity(this, added) as T
      store(added)
      return result
    }
    val result = EntityData.materialize(entity, added) as T
    store(added)
    return result
  }

  /** Adds the entities, each in place of a stored copy of it if there is one. */
  private fun store(entities: List<WorkspaceEntity>) {
    for (entity in entities) {
      val index = all.indexOf(entity)
      if (index >= 0) all[index] = entity else all.add(entity)
      EntityData.replaceReferences(all, entity)
    }
  }

  /** Removes the entity and, as the host's storage does, its children (the entities its lists hold) with it. */
  override fun removeEntity(e: WorkspaceEntity): Boolean {
    val stored = all.firstOrNull { it == e } ?: return false
    all.remove(stored)
    val links = (stored as? com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase)?.links?.values ?: EntityData.valuesOf(stored)
    links.filterIsInstance<List<*>>().flatten().filterIsInstance<WorkspaceEntity>().forEach { removeEntity(it) }
    return true
  }

  @Suppress("UNCHECKED_CAST")
  override fun <M : WorkspaceEntity.Builder<out T>, T : WorkspaceEntity> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T {
    if (e is com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase) {
      val implBuilder = e.toBuilder() as M
      implBuilder.change()
      val added = ArrayList<WorkspaceEntity>()
      val result = (implBuilder as com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase<*, *>).toEntity(this, added) as T
      store(added)
      return result
    }
    val builder = EntityData.builderOf(clazz, e) as M
    builder.change()
    val added = ArrayList<WorkspaceEntity>()
    val result = EntityData.materialize(builder, added) as T
    store(added)
    return result
  }

  override fun applyChangesFrom(builder: MutableEntityStorage) {
    all.clear()
    all.addAll((builder as StandInEntityStorage).all)
  }

  override fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
    all.removeAll { sourceFilter(it.entitySource) }
    all.addAll((replaceWith as StandInEntityStorage).all.filter { sourceFilter(it.entitySource) })
  }

  override fun toSnapshot(): ImmutableEntityStorage = StandInEntityStorage(ArrayList(all))
}

/** A source of an entity that only stands for a parent that is stored elsewhere. */
interface DummyParentEntitySource : EntitySource

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeImplVersion(val version: Int)

/** Finds the stored entities that hold a URL, in one of their URL properties or URL lists. */
class VirtualFileUrlIndex(private val storage: EntityStorage) {
  fun findEntitiesByUrl(fileUrl: com.intellij.platform.workspace.storage.url.VirtualFileUrl): Sequence<WorkspaceEntity> =
    storage.entities(WorkspaceEntity::class.java).filter { entity -> urlsOf(entity).any { it == fileUrl } }

  private fun urlsOf(entity: WorkspaceEntity): List<Any?> {
    val result = ArrayList<Any?>()
    val interfaces = LinkedHashSet<Class<*>>()
    fun collect(type: Class<*>) {
      if (WorkspaceEntity::class.java.isAssignableFrom(type) && interfaces.add(type)) type.interfaces.forEach(::collect)
    }
    var type: Class<*>? = entity.javaClass
    while (type != null) {
      type.interfaces.forEach(::collect)
      type = type.superclass
    }
    for (entityInterface in interfaces) {
      for (method in entityInterface.declaredMethods) {
        if (method.parameterCount != 0 || !method.name.startsWith("get")) continue
        val urlValued = com.intellij.platform.workspace.storage.url.VirtualFileUrl::class.java.isAssignableFrom(method.returnType)
        if (!urlValued && !List::class.java.isAssignableFrom(method.returnType)) continue
        val value = try { method.invoke(entity) } catch (e: Exception) { null }
        if (value is List<*>) result.addAll(value) else result.add(value)
      }
    }
    return result
  }
}
