/*
 * Wraps scanned import data; ready is true exactly when blocking is empty.
 */
package com.valmevia.dir.android

import org.json.JSONObject

class ScanImport(val data:JSONObject,val blocking:List<String>,val notes:List<String>){val ready:Boolean get()=blocking.isEmpty()}
