/*
 * Gets the stocktake PDF under the cache directory, passing the session organisation name or empty
 * text.
 */
package com.valmevia.dir.android

import android.content.Context
import java.io.File

internal fun stocktakeFile(context: Context, current: Stocktake, state: DirState): File=stocktakePdf(context.cacheDir,current,state.session?.org?.name.orEmpty())
