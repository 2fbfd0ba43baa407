/*
 * Writes messages at info level under the fixed tag release.
 */
package com.landatec.donttouchmyphone.base

import android.util.Log

interface Logger {
    fun log(message: String) {
        Log.i("release", message)
    }
}
