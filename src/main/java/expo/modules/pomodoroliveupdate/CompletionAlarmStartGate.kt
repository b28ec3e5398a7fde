/*
 * Counts in-flight foreground-service starts, so a stop arriving before the service starts is
 * recorded rather than issued. beginStart adds one and drops a stop recorded before it;
 * abandonStart or foregroundStarted settles one. requestStop allows a stop only when nothing is
 * pending, and foregroundStarted returns true if a stop was recorded meanwhile.
 */
package expo.modules.pomodoroliveupdate

import android.os.SystemClock

internal object CompletionAlarmStartGate {
    private const val STALE_START_MS = 15_000L
    private val lock = Any()
    private var pendingStarts = 0
    private var stopRequested = false
    private var lastStartAt = 0L

    fun beginStart() {
        synchronized(lock) {
            pendingStarts += 1
            stopRequested = false
            lastStartAt = SystemClock.elapsedRealtime()
        }
    }

    fun abandonStart() {
        synchronized(lock) { settleOne() }
    }

    /**
     * Starts pending for more than 15 seconds are treated as lost and reset, so they cannot block
     * stops indefinitely.
     */
    fun requestStop(): Boolean {
        synchronized(lock) {
            if (
                pendingStarts > 0 &&
                SystemClock.elapsedRealtime() - lastStartAt > STALE_START_MS
            ) {
                pendingStarts = 0
                stopRequested = false
            }
            if (pendingStarts > 0) {
                stopRequested = true
                return false
            }
            return true
        }
    }

    fun foregroundStarted(): Boolean {
        synchronized(lock) {
            val stopWasRequested = stopRequested
            settleOne()
            return stopWasRequested
        }
    }

    private fun settleOne() {
        if (pendingStarts > 0) pendingStarts -= 1
        if (pendingStarts == 0) stopRequested = false
    }
}
