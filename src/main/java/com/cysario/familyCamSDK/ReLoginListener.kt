/*
 * Callback raised when the hosted page asks the user to log in again.
 */
package com.cysario.familyCamSDK

interface ReLoginListener {
    fun onReLogin()
}
