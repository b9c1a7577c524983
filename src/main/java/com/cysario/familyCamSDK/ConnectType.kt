/*
 * Lists the two connection kinds, each carrying an integer code.
 */
package com.cysario.familyCamSDK

enum class ConnectType(val type: Int) {
    TYPE_FAMILY_PORT(0),
    TYPE_FAMILY_APP(1)
}
