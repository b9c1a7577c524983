/*
 * Callback that reports a login result as an integer code with an optional, nullable message.
 */
package com.dorriza.unimini.support

interface LoginCallback {
    fun callback(code: Int, msg: String?)
}
