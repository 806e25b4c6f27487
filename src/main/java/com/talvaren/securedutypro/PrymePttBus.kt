package com.talvaren.securedutypro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable PTT state: whether the button is held and the last key code seen. */
object PrymePttBus {
    /**
     * Both start idle: not pressed, and no key code seen yet.
     */
    var pressed by mutableStateOf(false)
    var lastKeyCode by mutableStateOf<Int?>(null)
}
