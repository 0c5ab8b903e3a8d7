/*
 * Holds the invoice-scan screen's stateless composable blocks, each wrapped once as a shared
 * ComposableLambda. Each object is built when the object is first used, so callers can pass the
 * same instance on every recomposition instead of making a new lambda each time. Each field passes
 * composableLambdaInstance a key, a tracked flag of false and the block. It then casts the result
 * to the plain function type that the block has at runtime. Blocks with a RowScope receiver become
 * three-argument functions, item blocks take a LazyItemScope first, and blocks with no receiver
 * take only the Composer and the change-flag Int.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts are unchecked because generic Function types are erased at runtime, so narrowing the
 * returned ComposableLambda to these exact parameter types cannot be verified and would otherwise
 * raise a warning on every field.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsInvoiceScanUiKt {
    /**
     * The first argument is the group key that the Composer uses to identify this block's group,
     * and every field here has its own key. The false flag marks the instance as untracked: the
     * block never changes after this field is set, so there is no later update for readers to be
     * invalidated by.
     */
    val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1821527567,
            false,
            InvoiceScanUiLambda1,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * Field numbers do not follow the suffix of the wrapped block's name. For example, lambda_2
     * wraps InvoiceScanUiLambda12 and lambda_10 wraps InvoiceScanUiLambda2, so find a block by its
     * name, not by its position.
     */
    val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            2110346957,
            false,
            InvoiceScanUiLambda12,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * Function2 means the block has no receiver: at runtime its only arguments are the Composer
     * and the Int of change flags.
     */
    val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1045024728,
            false,
            InvoiceScanUiLambda23,
        ) as Function2<Composer, Int, Unit>


    val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1342653104,
            false,
            InvoiceScanUiLambda31,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1053833714,
            false,
            InvoiceScanUiLambda32,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            85761897,
            false,
            InvoiceScanUiLambda33,
        ) as Function2<Composer, Int, Unit>


    val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            230171592,
            false,
            InvoiceScanUiLambda34,
        ) as Function2<Composer, Int, Unit>


    val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2120860306,
            false,
            InvoiceScanUiLambda35,
        ) as Function2<Composer, Int, Unit>


    val lambda_9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1397151708,
            false,
            InvoiceScanUiLambda36,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1244424798,
            false,
            InvoiceScanUiLambda2,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * A LazyItemScope first argument means this block is item content for a lazy layout, with the
     * item scope as its receiver.
     */
    val lambda_11: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1186891860,
            false,
            InvoiceScanUiLambda3,
        ) as Function3<LazyItemScope, Composer, Int, Unit>


    val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1660987011,
            false,
            InvoiceScanUiLambda4,
        ) as Function2<Composer, Int, Unit>


    val lambda_13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1308681861,
            false,
            InvoiceScanUiLambda5,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * Wraps the Settings icon whose content description is "Nastavitve AI". Having no receiver, it
     * is stored as a two-argument function.
     */
    val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1500365797,
            false,
            InvoiceScanUiLambda6,
        ) as Function2<Composer, Int, Unit>


    /**
     * Wraps the "Preveri izid branja" label. The RowScope receiver lets it be passed where button
     * content expects a row-scoped block.
     */
    val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            746208988,
            false,
            InvoiceScanUiLambda7,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * Wraps the "Ponovi branje" label, with the same row-scoped shape as the field above.
     */
    val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -142081117,
            false,
            InvoiceScanUiLambda8,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * Wraps the "Preberi račun z AI" label. Changing the label text belongs in
     * InvoiceScanUiLambda9, and this field and its key stay unchanged.
     */
    val lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            922152606,
            false,
            InvoiceScanUiLambda9,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            130370599,
            false,
            InvoiceScanUiLambda10,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * The second block shaped as lazy item content. Its cast must keep LazyItemScope so that the
     * argument order matches how the runtime invokes it.
     */
    val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1803632428,
            false,
            InvoiceScanUiLambda11,
        ) as Function3<LazyItemScope, Composer, Int, Unit>


    val lambda_20: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -577152249,
            false,
            InvoiceScanUiLambda13,
        ) as Function2<Composer, Int, Unit>


    val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            235655674,
            false,
            InvoiceScanUiLambda14,
        ) as Function2<Composer, Int, Unit>


    val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -548416285,
            false,
            InvoiceScanUiLambda15,
        ) as Function2<Composer, Int, Unit>


    val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1231121510,
            false,
            InvoiceScanUiLambda16,
        ) as Function2<Composer, Int, Unit>


    val lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1255572027,
            false,
            InvoiceScanUiLambda17,
        ) as Function2<Composer, Int, Unit>


    /**
     * Row-scoped blocks and receiverless blocks are mixed throughout the object, so check each
     * block's declared receiver before choosing Function2 or Function3 for a new field.
     */
    val lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -50535335,
            false,
            InvoiceScanUiLambda18,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1670270672,
            false,
            InvoiceScanUiLambda19,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_27: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1924911900,
            false,
            InvoiceScanUiLambda20,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_28: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1681890073,
            false,
            InvoiceScanUiLambda21,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_29: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1720742523,
            false,
            InvoiceScanUiLambda22,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_30: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1141436319,
            false,
            InvoiceScanUiLambda24,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_31: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1256417000,
            false,
            InvoiceScanUiLambda25,
        ) as Function2<Composer, Int, Unit>


    val lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -725633300,
            false,
            InvoiceScanUiLambda26,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_33: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -92375593,
            false,
            InvoiceScanUiLambda27,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_34: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1565366465,
            false,
            InvoiceScanUiLambda28,
        ) as Function3<RowScope, Composer, Int, Unit>


    val lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -63482450,
            false,
            InvoiceScanUiLambda29,
        ) as Function3<RowScope, Composer, Int, Unit>


    /**
     * To add a block, add a field with a key not used elsewhere in this object, pass false, and
     * cast it to the block's runtime shape: RowScope or LazyItemScope plus Composer and Int, or
     * just Composer and Int.
     */
    val lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1187278372,
            false,
            InvoiceScanUiLambda30,
        ) as Function3<RowScope, Composer, Int, Unit>
}
