/*
 * Wraps forty composable function values from this package as shared lambda instances, so
 * intake-screen code can read a field instead of building a new lambda on each composition. Each
 * field pairs one value with a fixed integer key and a tracked flag of false, then casts the
 * general result to the exact function shape its callers invoke. All fields are set together when
 * the object is first accessed and are only read after that. Callers just invoke the fields, so
 * the only order to keep is that the object is initialised before use.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the composable lambda singletons used by the intake screen.
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$IntakeUiKt` {

    /**
     * The Function3 shape is a RowScope receiver, the current Composer and an Int of change flags,
     * returning Unit, so this value fits wherever a RowScope content slot is expected.
     */
    internal var lambda_1: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1662789604, /* key */
                false, /* tracked */
                IntakeUi1
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * Field numbers and wrapped value numbers need not match: lambda_2 wraps IntakeUi12 and
     * lambda_10 wraps IntakeUi2, so read the initializer when tracing a field.
     */
    internal var lambda_2: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1174742498, /* key */
                false, /* tracked */
                IntakeUi12
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * Function2 has no scope receiver and takes only the Composer and change flags, so this shape
     * fits slots without a layout scope, unlike the RowScope fields.
     */
    internal var lambda_3: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                658000803, /* key */
                false, /* tracked */
                IntakeUi23
            ) as Function2<Composer?, Int, Unit>

    /**
     * No initializer refers to another field, so the declaration order here does not matter and
     * fields can be reordered without changing any value.
     */
    internal var lambda_4: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                -1245459292, /* key */
                false, /* tracked */
                IntakeUi34
            ) as Function2<Composer?, Int, Unit>

    /**
     * A LazyItemScope receiver makes this value fit a single lazy-list item, where that scope's
     * item sizing modifiers are available inside the block.
     */
    internal var lambda_5: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1450955307, /* key */
                false, /* tracked */
                IntakeUi36
            ) as Function3<LazyItemScope, Composer?, Int, Unit>

    /**
     * The key is the identity under which the composer groups this lambda's content. Changing it
     * makes existing compositions see a new group, so state remembered inside is dropped on the
     * next composition.
     */
    internal var lambda_6: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                231487633, /* key */
                false, /* tracked */
                IntakeUi37
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_7: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -628810766, /* key */
                false, /* tracked */
                IntakeUi38
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * Passing false as tracked means the instance does not record the scopes that invoke it, so
     * swapping its block later would not on its own make those callers recompose.
     */
    internal var lambda_8: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1290380789, /* key */
                false, /* tracked */
                IntakeUi39
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_9: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1073935902, /* key */
                false, /* tracked */
                IntakeUi40
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * The casts are unchecked because composableLambdaInstance returns a general composable lambda
     * type. A wrong declared shape is not caught at this assignment and shows up only when the
     * field is invoked.
     */
    internal var lambda_10: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                -389897689, /* key */
                false, /* tracked */
                IntakeUi2
            ) as Function2<Composer?, Int, Unit>

    internal var lambda_11: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                185054956, /* key */
                false, /* tracked */
                IntakeUi3
            ) as Function2<Composer?, Int, Unit>

    internal var lambda_12: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                542080789, /* key */
                false, /* tracked */
                IntakeUi4
            ) as Function2<Composer?, Int, Unit>

    internal var lambda_13: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1057089169, /* key */
                false, /* tracked */
                IntakeUi5
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_14: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1238309242, /* key */
                false, /* tracked */
                IntakeUi6
            ) as Function3<LazyItemScope, Composer?, Int, Unit>

    /**
     * These fields are internal vars, so code in the same module may reassign one. Compose does
     * not observe that write, so it takes effect only where a caller reads the field again in a
     * later composition.
     */
    internal var lambda_15: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1806709515, /* key */
                false, /* tracked */
                IntakeUi7
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_16: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1786430387, /* key */
                false, /* tracked */
                IntakeUi8
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_17: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1597923868, /* key */
                false, /* tracked */
                IntakeUi9
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_18: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                -739820377, /* key */
                false, /* tracked */
                IntakeUi10
            ) as Function2<Composer?, Int, Unit>

    internal var lambda_19: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -496891892, /* key */
                false, /* tracked */
                IntakeUi11
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_20: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1161778378, /* key */
                false, /* tracked */
                IntakeUi13
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_21: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -427661, /* key */
                false, /* tracked */
                IntakeUi14
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_22: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1338064594, /* key */
                false, /* tracked */
                IntakeUi15
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_23: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
                996400831, /* key */
                false, /* tracked */
                IntakeUi16
            ) as Function3<LazyItemScope, Composer?, Int, Unit>

    internal var lambda_24: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -90026264, /* key */
                false, /* tracked */
                IntakeUi17
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_25: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                -1128370321, /* key */
                false, /* tracked */
                IntakeUi18
            ) as Function2<Composer?, Int, Unit>

    internal var lambda_26: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1087435640, /* key */
                false, /* tracked */
                IntakeUi19
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_27: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                754792502, /* key */
                false, /* tracked */
                IntakeUi20
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * This is the last of eight Function2 fields: lambda_3, 4, 10, 11, 12, 18, 25 and 28.
     */
    internal var lambda_28: Function2<Composer?, Int, Unit> = composableLambdaInstance(
                -1102698607, /* key */
                false, /* tracked */
                IntakeUi21
            ) as Function2<Composer?, Int, Unit>

    /**
     * This is the last of four LazyItemScope fields: lambda_5, 14, 23 and 29.
     */
    internal var lambda_29: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
                979250719, /* key */
                false, /* tracked */
                IntakeUi22
            ) as Function3<LazyItemScope, Composer?, Int, Unit>

    internal var lambda_30: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -2077139485, /* key */
                false, /* tracked */
                IntakeUi24
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_31: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1128649756, /* key */
                false, /* tracked */
                IntakeUi25
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_32: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -315219457, /* key */
                false, /* tracked */
                IntakeUi26
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_33: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1856791498, /* key */
                false, /* tracked */
                IntakeUi27
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_34: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                484764810, /* key */
                false, /* tracked */
                IntakeUi28
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * The RowScope fields make up the other 28 of the 40 entries.
     */
    internal var lambda_35: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1370769400, /* key */
                false, /* tracked */
                IntakeUi29
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_36: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1774702648, /* key */
                false, /* tracked */
                IntakeUi30
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_37: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -184914577, /* key */
                false, /* tracked */
                IntakeUi31
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_38: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1015004873, /* key */
                false, /* tracked */
                IntakeUi32
            ) as Function3<RowScope, Composer?, Int, Unit>

    internal var lambda_39: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                1601343499, /* key */
                false, /* tracked */
                IntakeUi33
            ) as Function3<RowScope, Composer?, Int, Unit>

    /**
     * A new field follows the same pattern: a key no other field here uses, false for tracked, and
     * a cast that matches the receiver scope its call site supplies.
     */
    internal var lambda_40: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
                -1898158654, /* key */
                false, /* tracked */
                IntakeUi35
            ) as Function3<RowScope, Composer?, Int, Unit>
}
