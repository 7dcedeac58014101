package com.jetbrains.sourceglider.scripts.rml.dsl.lang

/**
 * A relation of an RML program: its name and the domains of its columns, in order. The typed
 * forms RmlRelation1..RmlRelation5 let the builders bind one variable of the right domain per
 * column.
 */
open class RmlRelation(val name: String, val domainClasses: List<Class<out RmlDomainVariable>>) {
  val domainNames: List<String>
    get() = domainClasses.map { it.simpleName }

  override fun toString(): String = name
}

class RmlRelation1<T1 : RmlDomainVariable>(name: String, domainClasses: List<Class<out RmlDomainVariable>>) :
  RmlRelation(name, domainClasses)

class RmlRelation2<T1 : RmlDomainVariable, T2 : RmlDomainVariable>(name: String, domainClasses: List<Class<out RmlDomainVariable>>) :
  RmlRelation(name, domainClasses)

class RmlRelation3<T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable>(
  name: String, domainClasses: List<Class<out RmlDomainVariable>>
) : RmlRelation(name, domainClasses)

class RmlRelation4<T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable>(
  name: String, domainClasses: List<Class<out RmlDomainVariable>>
) : RmlRelation(name, domainClasses)

class RmlRelation5<T1 : RmlDomainVariable, T2 : RmlDomainVariable, T3 : RmlDomainVariable, T4 : RmlDomainVariable, T5 : RmlDomainVariable>(
  name: String, domainClasses: List<Class<out RmlDomainVariable>>
) : RmlRelation(name, domainClasses)

inline fun <reified T1 : RmlDomainVariable> RmlRelation1(name: String): RmlRelation1<T1> =
  RmlRelation1(name, listOf(T1::class.java))

inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable> RmlRelation2(name: String): RmlRelation2<T1, T2> =
  RmlRelation2(name, listOf(T1::class.java, T2::class.java))

inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable, reified T3 : RmlDomainVariable> RmlRelation3(
  name: String
): RmlRelation3<T1, T2, T3> = RmlRelation3(name, listOf(T1::class.java, T2::class.java, T3::class.java))

inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable, reified T3 : RmlDomainVariable,
  reified T4 : RmlDomainVariable> RmlRelation4(name: String): RmlRelation4<T1, T2, T3, T4> =
  RmlRelation4(name, listOf(T1::class.java, T2::class.java, T3::class.java, T4::class.java))

inline fun <reified T1 : RmlDomainVariable, reified T2 : RmlDomainVariable, reified T3 : RmlDomainVariable,
  reified T4 : RmlDomainVariable, reified T5 : RmlDomainVariable> RmlRelation5(name: String): RmlRelation5<T1, T2, T3, T4, T5> =
  RmlRelation5(name, listOf(T1::class.java, T2::class.java, T3::class.java, T4::class.java, T5::class.java))

/**
 * The full (ConstTrue) and the empty (ConstFalse) relation: called with arguments they give the
 * constant relation over them, and compared with a relation they test it for being full or empty.
 */
sealed class RmlBooleanConstant(val value: Boolean) : RmlRelation(if (value) "true" else "false", emptyList())

object ConstTrue : RmlBooleanConstant(true)

object ConstFalse : RmlBooleanConstant(false)

/** A boolean option of a program; a condition of If and the target of `option assign value`. */
class RmlOptionVariable(val name: String, val defaultValue: Boolean) {
  override fun toString(): String = name
}
