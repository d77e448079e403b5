/*
 * Invokes the given suspending block directly in the caller's coroutine, and exceptions propagate
 * unchanged.
 */
package com.calvotor.app.ble

internal suspend fun runTrackedGattOperation(block: suspend () -> Unit) {
    block()
}
