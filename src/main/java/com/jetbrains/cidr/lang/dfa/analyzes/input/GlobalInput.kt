/*
 * Declares a singleton set of named, typed relations. Each property asks the shared
 * RmlRelationFactory for a relation with one to five columns, whose types are given by the class
 * arguments, and passes the result to the inherited _relations collection. Kotlin runs an object's
 * property initializers once, in declaration order, on first access to GlobalInput. So each
 * relation is created and registered exactly once, and _relations receives them in the order they
 * are written here. Because also returns its receiver, each typed property and the matching entry
 * in _relations are the same instance.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.input

import com.intellij.rml.dfa.analyzes.input.B
import com.intellij.rml.dfa.analyzes.input.C
import com.intellij.rml.dfa.analyzes.input.F
import com.intellij.rml.dfa.analyzes.input.I
import com.intellij.rml.dfa.analyzes.input.M
import com.intellij.rml.dfa.analyzes.input.N
import com.intellij.rml.dfa.analyzes.input.O
import com.intellij.rml.dfa.analyzes.input.S
import com.intellij.rml.dfa.analyzes.input.STR
import com.intellij.rml.dfa.analyzes.input.T
import com.intellij.rml.dfa.analyzes.input.V
import com.intellij.rml.dfa.rml.dsl.lang.RelationSet
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation1
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation2
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation3
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation4
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelation5
import com.intellij.rml.dfa.rml.dsl.lang.RmlRelationFactory

/**
 * The RelationSet constructor runs before these property initializers, so _relations already
 * exists when the first relation is added to it. Touching any single property initializes every
 * relation in the object, not just that one.
 */
object GlobalInput : RelationSet() {
    /**
     * The string passed to the factory is separate from the property name, which is the relation
     * name with a lower-case first letter, so a rename has to change both to keep them matching. The class
     * arguments follow the type parameters in order, for example S::class, V::class, O::class for
     * RmlRelation3<S, V, O>.
     */
    val assignmentFromCondition: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("AssignmentFromCondition", S::class, V::class, O::class).also {
            // The also block receives the new relation and then returns it unchanged, so the
            // property keeps a usable value. If this add is dropped, the property still works but
            // the relation is missing from _relations, and nothing here reports the gap.
            _relations.add(it)
        }

    val receiverContentsType: RmlRelation3<S, V, T> =
        RmlRelationFactory.instance.createRelation3("ReceiverContentsType", S::class, V::class, T::class).also {
            _relations.add(it)
        }

    /**
     * The factory method's arity must match the declared type: createRelation3 with three class
     * arguments for RmlRelation3. A mismatch in count fails to compile, but swapping two classes
     * still compiles unless the generic signatures catch it.
     */
    val referenceBoxing: RmlRelation3<S, V, C> =
        RmlRelationFactory.instance.createRelation3("ReferenceBoxing", S::class, V::class, C::class).also {
            _relations.add(it)
        }

    /**
     * Same register-on-create pattern with two columns, so createRelation2 takes exactly two class
     * arguments.
     */
    val localReference: RmlRelation2<C, B> = RmlRelationFactory.instance.createRelation2("LocalReference", C::class, B::class).also {
        _relations.add(it)
    }

    /**
     * This property name keeps the relation string's capitals, unlike its neighbours. Code that
     * refers to it must use GSLLocalReference as written.
     */
    val GSLLocalReference: RmlRelation1<C> = RmlRelationFactory.instance.createRelation1("GSLLocalReference", C::class).also {
        _relations.add(it)
    }

    val varLocalReference: RmlRelation2<C, V> = RmlRelationFactory.instance.createRelation2("VarLocalReference", C::class, V::class).also {
        _relations.add(it)
    }

    val freeStandingCondition: RmlRelation2<S, O> =
        RmlRelationFactory.instance.createRelation2("FreeStandingCondition", S::class, O::class).also { _relations.add(it) }

    /**
     * Both columns share the class I, so the compiler cannot catch swapped arguments. The order of
     * the two columns is fixed only by how the code filling and reading this relation uses it.
     */
    val nodeJump: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("NodeJump", I::class, I::class).also {
        _relations.add(it)
    }

    /**
     * startNode and exitNode have identical column types (M, I) and differ only in their relation
     * name strings. A copy-paste edit that leaves one name unchanged would register two relations
     * under the same string. Nothing in this object checks for such duplicates.
     */
    val startNode: RmlRelation2<M, I> = RmlRelationFactory.instance.createRelation2("StartNode", M::class, I::class).also {
        _relations.add(it)
    }

    val exitNode: RmlRelation2<M, I> = RmlRelationFactory.instance.createRelation2("ExitNode", M::class, I::class).also {
        _relations.add(it)
    }

    val globalStmt: RmlRelation1<S> = RmlRelationFactory.instance.createRelation1("GlobalStmt", S::class).also {
        _relations.add(it)
    }

    val shortCuttedBranch: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("ShortCuttedBranch", O::class).also {
        _relations.add(it)
    }

    val switchCondition: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("SwitchCondition", O::class).also {
        _relations.add(it)
    }

    val contextInfo: RmlRelation2<I, S> = RmlRelationFactory.instance.createRelation2("ContextInfo", I::class, S::class).also {
        _relations.add(it)
    }

    val catchNode: RmlRelation1<I> = RmlRelationFactory.instance.createRelation1("CatchNode", I::class).also { _relations.add(it) }

    val getVarReferenceExpression: RmlRelation3<S, V, B> =
        RmlRelationFactory.instance.createRelation3("GetVarReferenceExpression", S::class, V::class, B::class).also {
            _relations.add(it)
        }

    val getFieldReferenceExpression: RmlRelation3<S, V, F> =
        RmlRelationFactory.instance.createRelation3("GetFieldReferenceExpression", S::class, V::class, F::class).also {
            _relations.add(it)
        }

    val arrayVarIndexExpr: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("ArrayVarIndexExpr", S::class, V::class, O::class).also {
            _relations.add(it)
        }

    /**
     * arrayConstIndexExpr uses C in its second column where arrayVarIndexExpr above uses V. Apart
     * from that the two relations have the same shape, so their names must stay distinct.
     */
    val arrayConstIndexExpr: RmlRelation3<S, C, O> =
        RmlRelationFactory.instance.createRelation3("ArrayConstIndexExpr", S::class, C::class, O::class).also {
            _relations.add(it)
        }

    val arrayVar: RmlRelation3<S, V, O> = RmlRelationFactory.instance.createRelation3("ArrayVar", S::class, V::class, O::class).also {
        _relations.add(it)
    }

    val arrayExpr: RmlRelation2<C, O> = RmlRelationFactory.instance.createRelation2("ArrayExpr", C::class, O::class).also {
        _relations.add(it)
    }

    val memoryAllocation: RmlRelation3<S, C, O> =
        RmlRelationFactory.instance.createRelation3("MemoryAllocation", S::class, C::class, O::class).also {
            _relations.add(it)
        }

    val memoryRelease: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("MemoryRelease", S::class, V::class, O::class).also { _relations.add(it) }

    val mallocCall: RmlRelation2<S, C> = RmlRelationFactory.instance.createRelation2("MallocCall", S::class, C::class).also {
        _relations.add(it)
    }

    val safeCall: RmlRelation2<S, O> = RmlRelationFactory.instance.createRelation2("SafeCall", S::class, O::class).also {
        _relations.add(it)
    }

    val assertCondition: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("AssertCondition", O::class).also {
        _relations.add(it)
    }

    val statementRange: RmlRelation2<I, O> =
        RmlRelationFactory.instance.createRelation2("StatementRange", I::class, O::class).also { _relations.add(it) }

    /**
     * STR appears only in this relation, so it is the one entry that depends on the STR import.
     */
    val stringLiteral: RmlRelation2<C, STR> =
        RmlRelationFactory.instance.createRelation2("StringLiteral", C::class, STR::class).also { _relations.add(it) }

    val noReturnFunction: RmlRelation1<M> =
        RmlRelationFactory.instance.createRelation1("NoReturnFunction", M::class).also { _relations.add(it) }

    /**
     * callExpressionRaw and unreachableCallExpression below both have the shape (S, M, O) and are
     * told apart only by name.
     */
    val callExpressionRaw: RmlRelation3<S, M, O> =
        RmlRelationFactory.instance.createRelation3("CallExpressionRaw", S::class, M::class, O::class).also {
            _relations.add(it)
        }

    val callVarArgumentByReference: RmlRelation3<O, N, V> =
        RmlRelationFactory.instance.createRelation3("CallVarArgumentByReference", O::class, N::class, V::class).also {
            _relations.add(it)
        }

    /**
     * Five columns with O in both the first and the last position, so O::class is passed twice.
     * Deleting either one shifts every later class and breaks the createRelation5 call.
     */
    val callFieldArgumentByReference: RmlRelation5<O, N, V, F, O> = RmlRelationFactory.instance.createRelation5(
        "CallFieldArgumentByReference", O::class, N::class, V::class, F::class, O::class).also { _relations.add(it)
    }

    val unreachableCallExpression: RmlRelation3<S, M, O> =
        RmlRelationFactory.instance.createRelation3("UnreachableCallExpression", S::class, M::class, O::class).also {
            _relations.add(it)
        }

    val unknownCallRaw: RmlRelation2<S, O> = RmlRelationFactory.instance.createRelation2("UnknownCallRaw", S::class, O::class).also {
        _relations.add(it)
    }

    /**
     * read has three columns (S, V, O), while fieldWrite below adds an F column, giving four
     * columns with F before O.
     */
    val read: RmlRelation3<S, V, O> = RmlRelationFactory.instance.createRelation3("Read", S::class, V::class, O::class).also {
        _relations.add(it)
    }

    val fieldWrite: RmlRelation4<S, V, F, O> =
        RmlRelationFactory.instance.createRelation4("FieldWrite", S::class, V::class, F::class, O::class).also {
            _relations.add(it)
        }

    val declRefExpr: RmlRelation1<V> = RmlRelationFactory.instance.createRelation1("DeclRefExpr", V::class).also {
        _relations.add(it)
    }

    val implicitRead: RmlRelation1<V> = RmlRelationFactory.instance.createRelation1("ImplicitRead", V::class).also {
        _relations.add(it)
    }

    val implicitInitializer: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("ImplicitInitializer", O::class).also {
        _relations.add(it)
    }

    val varMutation: RmlRelation3<S, V, B> =
        RmlRelationFactory.instance.createRelation3("VarMutation", S::class, V::class, B::class).also { _relations.add(it) }

    /**
     * write and writeRaw at the end share the column types (S, V, O, B) and are separate relations
     * with separate names. Registering both adds two entries to _relations, not one.
     */
    val write: RmlRelation4<S, V, O, B> =
        RmlRelationFactory.instance.createRelation4("Write", S::class, V::class, O::class, B::class).also { _relations.add(it) }

    val lambdaDefaultCaptureByRef: RmlRelation1<S> =
        RmlRelationFactory.instance.createRelation1("LambdaDefaultCaptureByRef", S::class).also { _relations.add(it) }

    /**
     * The loop relations that follow mix a three-column relation with several two-column (I, I)
     * relations. Each one has its own name string, even where the types are identical.
     */
    val loopConditionVar: RmlRelation3<I, V, O> =
        RmlRelationFactory.instance.createRelation3("LoopConditionVar", I::class, V::class, O::class).also {
            _relations.add(it)
        }

    val loopConditionEntryNode: RmlRelation2<I, I> =
        RmlRelationFactory.instance.createRelation2("LoopConditionEntryNode", I::class, I::class).also {
            _relations.add(it)
        }

    val loopNode: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("LoopNode", I::class, I::class).also {
        _relations.add(it)
    }

    val loopBackEdge: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("LoopBackEdge", I::class, I::class).also {
        _relations.add(it)
    }

    val loopWithPostCondition: RmlRelation1<I> =
        RmlRelationFactory.instance.createRelation1("LoopWithPostCondition", I::class).also { _relations.add(it) }

    val compileConstCondition: RmlRelation1<O> =
        RmlRelationFactory.instance.createRelation1("CompileConstCondition", O::class).also { _relations.add(it) }

    val functionExit: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("FunctionExit", O::class).also {
        _relations.add(it)
    }

    /**
     * localVar pairs V with T. Of the relations declared here, only it and receiverContentsType
     * use T.
     */
    val localVar: RmlRelation2<V, T> = RmlRelationFactory.instance.createRelation2("LocalVar", V::class, T::class).also {
        _relations.add(it)
    }

    val nonInitializedDeclarator: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("NonInitializedDeclarator", S::class, V::class, O::class).also {
            _relations.add(it)
        }

    /**
     * Both bindingDecl and nonInitializedDeclarator above end in an O column, but bindingDecl has
     * no S column.
     */
    val bindingDecl: RmlRelation2<V, O> = RmlRelationFactory.instance.createRelation2("BindingDecl", V::class, O::class).also {
        _relations.add(it)
    }

    val templateValueParameter: RmlRelation1<V> =
        RmlRelationFactory.instance.createRelation1("TemplateValueParameter", V::class).also { _relations.add(it) }

    /**
     * endOfScope has the shape (S, V) and is the last relation before writeRaw, so it is
     * next-to-last in _relations.
     */
    val endOfScope: RmlRelation2<S, V> = RmlRelationFactory.instance.createRelation2("EndOfScope", S::class, V::class).also {
        _relations.add(it)
    }

    /**
     * Writes as the front end reports them, before the input analysis derives write from them.
     */
    val writeRaw: RmlRelation4<S, V, O, B> =
        RmlRelationFactory.instance.createRelation4("WriteRaw", S::class, V::class, O::class, B::class).also { _relations.add(it) }

}
