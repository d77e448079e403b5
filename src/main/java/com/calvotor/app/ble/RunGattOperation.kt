/*
 * Invokes a suspending operation directly and returns its result unchanged.
 */
package com.calvotor.app.ble

private suspend fun <T> runGattOperation(
    operation: suspend () -> T
): T = operation()
