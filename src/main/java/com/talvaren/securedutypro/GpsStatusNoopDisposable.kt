/*
 * Effect result with an empty dispose, for effects that registered nothing.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.DisposableEffectResult

class GpsStatusNoopDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
