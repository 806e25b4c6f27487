/*
 * Same empty dispose as GpsStatusNoopDisposable, for effects with nothing to release.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.DisposableEffectResult

class GpsStatusNoopDisposableAlt : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
