package com.minotia.android.data.auth

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One keeper per process, and the check that enforces it.
 *
 * The rule being enforced is about the *process*, not about whichever object
 * happened to be in hand, hence the process-wide instance.
 */
class KeeperLease {

    private val held = AtomicBoolean(false)

    /**
     * Take the lease. `true` means this caller is the keeper; `false` means one
     * already exists and this one is a second instance.
     */
    fun acquire(): Boolean = held.compareAndSet(false, true)

    fun release() = held.set(false)

    /** Currently held by SOME caller. For diagnostics; the enforcement is [acquire]'s return value. */
    fun isHeld(): Boolean = held.get()

    companion object {
        /** The process-wide lease. */
        val process = KeeperLease()
    }
}
