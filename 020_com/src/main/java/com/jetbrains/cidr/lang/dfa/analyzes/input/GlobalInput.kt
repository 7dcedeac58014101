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
 * Each relation is made by the shared factory and added to the inherited _relations inside its own
 * also block. The set is therefore filled as a side effect of this object's initialization, in
 * declaration order. A property declared without that add would still be usable but would not
 * appear in _relations.
 */
object GlobalInput : RelationSet() {
    /**
     * The string passed to the factory is separate from the property name. The two are identical
     * for every relation here, so a rename has to change both to keep them matching. The class
     * arguments follow the type parameters in order, for example S::class, V::class, O::class for
     * RmlRelation3<S, V, O>.
     */
    val AssignmentFromCondition: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("AssignmentFromCondition", S::class, V::class, O::class).also {
            // also returns the created relation, not the result of add, so the property and the
            // entry in _relations are always the same instance.
            _relations.add(it)
        }

    val ReceiverContentsType: RmlRelation3<S, V, T> =
        RmlRelationFactory.instance.createRelation3("ReceiverContentsType", S::class, V::class, T::class).also {
            _relations.add(it)
        }

    val ReferenceBoxing: RmlRelation3<S, V, C> =
        RmlRelationFactory.instance.createRelation3("ReferenceBoxing", S::class, V::class, C::class).also {
            _relations.add(it)
        }

    /**
     * Relations in this set range from one to five columns. The factory method (createRelation1
     * through createRelation5) matches the declared RmlRelationN type and the number of class
     * arguments given.
     */
    val LocalReference: RmlRelation2<C, B> = RmlRelationFactory.instance.createRelation2("LocalReference", C::class, B::class).also {
        _relations.add(it)
    }

    val GSLLocalReference: RmlRelation1<C> = RmlRelationFactory.instance.createRelation1("GSLLocalReference", C::class).also {
        _relations.add(it)
    }

    val VarLocalReference: RmlRelation2<C, V> = RmlRelationFactory.instance.createRelation2("VarLocalReference", C::class, V::class).also {
        _relations.add(it)
    }

    val FreeStandingCondition: RmlRelation2<S, O> =
        RmlRelationFactory.instance.createRelation2("FreeStandingCondition", S::class, O::class).also { _relations.add(it) }

    /**
     * Both columns have class I, so each row pairs two values of the same class.
     * LoopConditionEntryNode, LoopNode and LoopBackEdge share this shape, and swapping their
     * arguments would still type-check.
     */
    val NodeJump: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("NodeJump", I::class, I::class).also {
        _relations.add(it)
    }

    val StartNode: RmlRelation2<M, I> = RmlRelationFactory.instance.createRelation2("StartNode", M::class, I::class).also {
        _relations.add(it)
    }

    val ExitNode: RmlRelation2<M, I> = RmlRelationFactory.instance.createRelation2("ExitNode", M::class, I::class).also {
        _relations.add(it)
    }

    val GlobalStmt: RmlRelation1<S> = RmlRelationFactory.instance.createRelation1("GlobalStmt", S::class).also {
        _relations.add(it)
    }

    val ShortCuttedBranch: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("ShortCuttedBranch", O::class).also {
        _relations.add(it)
    }

    val SwitchCondition: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("SwitchCondition", O::class).also {
        _relations.add(it)
    }

    val ContextInfo: RmlRelation2<I, S> = RmlRelationFactory.instance.createRelation2("ContextInfo", I::class, S::class).also {
        _relations.add(it)
    }

    val CatchNode: RmlRelation1<I> = RmlRelationFactory.instance.createRelation1("CatchNode", I::class).also { _relations.add(it) }

    val GetVarReferenceExpression: RmlRelation3<S, V, B> =
        RmlRelationFactory.instance.createRelation3("GetVarReferenceExpression", S::class, V::class, B::class).also {
            _relations.add(it)
        }

    val GetFieldReferenceExpression: RmlRelation3<S, V, F> =
        RmlRelationFactory.instance.createRelation3("GetFieldReferenceExpression", S::class, V::class, F::class).also {
            _relations.add(it)
        }

    val ArrayVarIndexExpr: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("ArrayVarIndexExpr", S::class, V::class, O::class).also {
            _relations.add(it)
        }

    /**
     * This differs from ArrayVarIndexExpr only in the second column, C here and V there. The two
     * are registered as distinct relations.
     */
    val ArrayConstIndexExpr: RmlRelation3<S, C, O> =
        RmlRelationFactory.instance.createRelation3("ArrayConstIndexExpr", S::class, C::class, O::class).also {
            _relations.add(it)
        }

    val ArrayVar: RmlRelation3<S, V, O> = RmlRelationFactory.instance.createRelation3("ArrayVar", S::class, V::class, O::class).also {
        _relations.add(it)
    }

    val ArrayExpr: RmlRelation2<C, O> = RmlRelationFactory.instance.createRelation2("ArrayExpr", C::class, O::class).also {
        _relations.add(it)
    }

    val MemoryAllocation: RmlRelation3<S, C, O> =
        RmlRelationFactory.instance.createRelation3("MemoryAllocation", S::class, C::class, O::class).also {
            _relations.add(it)
        }

    val MemoryRelease: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("MemoryRelease", S::class, V::class, O::class).also { _relations.add(it) }

    val MallocCall: RmlRelation2<S, C> = RmlRelationFactory.instance.createRelation2("MallocCall", S::class, C::class).also {
        _relations.add(it)
    }

    val SafeCall: RmlRelation2<S, O> = RmlRelationFactory.instance.createRelation2("SafeCall", S::class, O::class).also {
        _relations.add(it)
    }

    val AssertCondition: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("AssertCondition", O::class).also {
        _relations.add(it)
    }

    val StatementRange: RmlRelation2<I, O> =
        RmlRelationFactory.instance.createRelation2("StatementRange", I::class, O::class).also { _relations.add(it) }

    val StringLiteral: RmlRelation2<C, STR> =
        RmlRelationFactory.instance.createRelation2("StringLiteral", C::class, STR::class).also { _relations.add(it) }

    val NoReturnFunction: RmlRelation1<M> =
        RmlRelationFactory.instance.createRelation1("NoReturnFunction", M::class).also { _relations.add(it) }

    val CallExpressionRaw: RmlRelation3<S, M, O> =
        RmlRelationFactory.instance.createRelation3("CallExpressionRaw", S::class, M::class, O::class).also {
            _relations.add(it)
        }

    val CallVarArgumentByReference: RmlRelation3<O, N, V> =
        RmlRelationFactory.instance.createRelation3("CallVarArgumentByReference", O::class, N::class, V::class).also {
            _relations.add(it)
        }

    /**
     * O appears in both the first and the fifth column, so a row can hold two values of the same
     * class in those positions. The brace on the next line closes the also lambda, not the
     * property.
     */
    val CallFieldArgumentByReference: RmlRelation5<O, N, V, F, O> = RmlRelationFactory.instance.createRelation5(
        "CallFieldArgumentByReference", O::class, N::class, V::class, F::class, O::class).also { _relations.add(it)
    }

    val UnreachableCallExpression: RmlRelation3<S, M, O> =
        RmlRelationFactory.instance.createRelation3("UnreachableCallExpression", S::class, M::class, O::class).also {
            _relations.add(it)
        }

    val UnknownCallRaw: RmlRelation2<S, O> = RmlRelationFactory.instance.createRelation2("UnknownCallRaw", S::class, O::class).also {
        _relations.add(it)
    }

    /**
     * Read has three columns (S, V, O), while Write has four (S, V, O, B) and FieldWrite has four
     * (S, V, F, O). The O column sits in a different position across the three relations.
     */
    val Read: RmlRelation3<S, V, O> = RmlRelationFactory.instance.createRelation3("Read", S::class, V::class, O::class).also {
        _relations.add(it)
    }

    val FieldWrite: RmlRelation4<S, V, F, O> =
        RmlRelationFactory.instance.createRelation4("FieldWrite", S::class, V::class, F::class, O::class).also {
            _relations.add(it)
        }

    val DeclRefExpr: RmlRelation1<V> = RmlRelationFactory.instance.createRelation1("DeclRefExpr", V::class).also {
        _relations.add(it)
    }

    val ImplicitRead: RmlRelation1<V> = RmlRelationFactory.instance.createRelation1("ImplicitRead", V::class).also {
        _relations.add(it)
    }

    val ImplicitInitializer: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("ImplicitInitializer", O::class).also {
        _relations.add(it)
    }

    val VarMutation: RmlRelation3<S, V, B> =
        RmlRelationFactory.instance.createRelation3("VarMutation", S::class, V::class, B::class).also { _relations.add(it) }

    val Write: RmlRelation4<S, V, O, B> =
        RmlRelationFactory.instance.createRelation4("Write", S::class, V::class, O::class, B::class).also { _relations.add(it) }

    val LambdaDefaultCaptureByRef: RmlRelation1<S> =
        RmlRelationFactory.instance.createRelation1("LambdaDefaultCaptureByRef", S::class).also { _relations.add(it) }

    val LoopConditionVar: RmlRelation3<I, V, O> =
        RmlRelationFactory.instance.createRelation3("LoopConditionVar", I::class, V::class, O::class).also {
            _relations.add(it)
        }

    val LoopConditionEntryNode: RmlRelation2<I, I> =
        RmlRelationFactory.instance.createRelation2("LoopConditionEntryNode", I::class, I::class).also {
            _relations.add(it)
        }

    val LoopNode: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("LoopNode", I::class, I::class).also {
        _relations.add(it)
    }

    val LoopBackEdge: RmlRelation2<I, I> = RmlRelationFactory.instance.createRelation2("LoopBackEdge", I::class, I::class).also {
        _relations.add(it)
    }

    val LoopWithPostCondition: RmlRelation1<I> =
        RmlRelationFactory.instance.createRelation1("LoopWithPostCondition", I::class).also { _relations.add(it) }

    val CompileConstCondition: RmlRelation1<O> =
        RmlRelationFactory.instance.createRelation1("CompileConstCondition", O::class).also { _relations.add(it) }

    val FunctionExit: RmlRelation1<O> = RmlRelationFactory.instance.createRelation1("FunctionExit", O::class).also {
        _relations.add(it)
    }

    val LocalVar: RmlRelation2<V, T> = RmlRelationFactory.instance.createRelation2("LocalVar", V::class, T::class).also {
        _relations.add(it)
    }

    val NonInitializedDeclarator: RmlRelation3<S, V, O> =
        RmlRelationFactory.instance.createRelation3("NonInitializedDeclarator", S::class, V::class, O::class).also {
            _relations.add(it)
        }

    val BindingDecl: RmlRelation2<V, O> = RmlRelationFactory.instance.createRelation2("BindingDecl", V::class, O::class).also {
        _relations.add(it)
    }

    val TemplateValueParameter: RmlRelation1<V> =
        RmlRelationFactory.instance.createRelation1("TemplateValueParameter", V::class).also { _relations.add(it) }

    val EndOfScope: RmlRelation2<S, V> = RmlRelationFactory.instance.createRelation2("EndOfScope", S::class, V::class).also {
        _relations.add(it)
    }

}
