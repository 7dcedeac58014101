// Stand-in for the host platform's RML data-flow engine: typed relations of its Kotlin DSL.
package com.intellij.rml.dfa.rml.dsl.lang

import com.intellij.rml.dfa.analyzes.input.RmlValue
import com.intellij.rml.dfa.rml.dsl.ast.RmlAnyExpr
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationDeclaration
import com.intellij.rml.dfa.rml.dsl.ast.RmlRelationExpression
import kotlin.reflect.KClass

/** A relation with a name and the domains of its columns (empty when declared by name only). */
open class RmlRelation(override val name: String, override val columns: List<KClass<*>>) : RmlRelationDeclaration {
  override fun toString(): String = name

  /** Relations are identified by their names. */
  override fun equals(other: Any?): Boolean = other is RmlRelation && other.name == name

  override fun hashCode(): Int = name.hashCode()
}

class RmlRelation1<A>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)
class RmlRelation2<A, B>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)
class RmlRelation3<A, B, C>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)
class RmlRelation4<A, B, C, D>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)
class RmlRelation5<A, B, C, D, E>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)
class RmlRelation6<A, B, C, D, E, F>(name: String, columns: List<KClass<*>> = emptyList()) : RmlRelation(name, columns)

class RmlRelationFactory {
  fun <A : Any> createRelation1(name: String, a: KClass<A>): RmlRelation1<A> = RmlRelation1(name, listOf(a))
  fun <A : Any, B : Any> createRelation2(name: String, a: KClass<A>, b: KClass<B>): RmlRelation2<A, B> =
    RmlRelation2(name, listOf(a, b))
  fun <A : Any, B : Any, C : Any> createRelation3(name: String, a: KClass<A>, b: KClass<B>, c: KClass<C>): RmlRelation3<A, B, C> =
    RmlRelation3(name, listOf(a, b, c))
  fun <A : Any, B : Any, C : Any, D : Any> createRelation4(name: String, a: KClass<A>, b: KClass<B>, c: KClass<C>,
                                                           d: KClass<D>): RmlRelation4<A, B, C, D> =
    RmlRelation4(name, listOf(a, b, c, d))
  fun <A : Any, B : Any, C : Any, D : Any, E : Any> createRelation5(name: String, a: KClass<A>, b: KClass<B>, c: KClass<C>,
                                                                    d: KClass<D>, e: KClass<E>): RmlRelation5<A, B, C, D, E> =
    RmlRelation5(name, listOf(a, b, c, d, e))
  fun <A : Any, B : Any, C : Any, D : Any, E : Any, F : Any> createRelation6(name: String, a: KClass<A>, b: KClass<B>, c: KClass<C>,
                                                                             d: KClass<D>, e: KClass<E>, f: KClass<F>): RmlRelation6<A, B, C, D, E, F> =
    RmlRelation6(name, listOf(a, b, c, d, e, f))

  companion object {
    private val INSTANCE = RmlRelationFactory()

    @JvmStatic
    fun getInstance(): RmlRelationFactory = INSTANCE

    val instance: RmlRelationFactory
      @JvmName("instance") get() = INSTANCE
  }
}

/** A named group of relations; each relation made through it is kept in [relations]. */
abstract class RelationSet {
  @Suppress("PropertyName")
  val _relations: MutableList<RmlRelation> = mutableListOf()

  val relations: List<RmlRelation> get() = _relations

  inline fun <reified A : Any> createRelation1(name: String): RmlRelation1<A> =
    RmlRelationFactory.instance.createRelation1(name, A::class).also { _relations.add(it) }

  inline fun <reified A : Any, reified B : Any> createRelation2(name: String): RmlRelation2<A, B> =
    RmlRelationFactory.instance.createRelation2(name, A::class, B::class).also { _relations.add(it) }

  inline fun <reified A : Any, reified B : Any, reified C : Any> createRelation3(name: String): RmlRelation3<A, B, C> =
    RmlRelationFactory.instance.createRelation3(name, A::class, B::class, C::class).also { _relations.add(it) }

  inline fun <reified A : Any, reified B : Any, reified C : Any, reified D : Any> createRelation4(name: String): RmlRelation4<A, B, C, D> =
    RmlRelationFactory.instance.createRelation4(name, A::class, B::class, C::class, D::class).also { _relations.add(it) }

  inline fun <reified A : Any, reified B : Any, reified C : Any, reified D : Any, reified E : Any> createRelation5(
    name: String): RmlRelation5<A, B, C, D, E> =
    RmlRelationFactory.instance.createRelation5(name, A::class, B::class, C::class, D::class, E::class).also { _relations.add(it) }
}

/** Holds for every value of the given column values. */
fun Any(vararg values: RmlValue): RmlRelationExpression =
  values.map<RmlValue, RmlRelationExpression> { RmlAnyExpr(it.argument) }.reduce { left, right -> left * right }
