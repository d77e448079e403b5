/*
 * Suspends until the given deferred GATT result is ready, then returns it.
 */
package com.calvotor.app.ble

import kotlinx.coroutines.Deferred

private suspend fun <T> awaitGattOperation(operationDeferred: Deferred<T>): T {
    return operationDeferred.await()
}
