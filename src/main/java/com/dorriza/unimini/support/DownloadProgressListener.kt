/*
 * Callback interface that receives a download's progress as one integer value.
 */
package com.dorriza.unimini.support

interface DownloadProgressListener {
    fun progress(progress: Int)
}
