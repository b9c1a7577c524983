/*
 * Hook that passes an implementer a DCSDKInitConfig.Builder to set options on.
 */
package com.dorriza.unimini.support

import io.dcloud.feature.sdk.DCSDKInitConfig

interface InitConfigListener {
    fun config(builder: DCSDKInitConfig.Builder)
}
