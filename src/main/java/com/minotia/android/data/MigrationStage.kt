package com.minotia.android.data

/**
 * A step of the native audio migration. [native] stages need process isolation; [closed]
 * stages are proven and stay on, the others are under trial.
 */
enum class MigrationStage(val label: String, val native: Boolean, val closed: Boolean) {
    /**
     * Not native, so it never needs isolation itself.
     */
    ISOLATION("process isolation", false, true),

    OBOE("Oboe playout", true, false),

    NATIVE_OPUS("libopus codec", true, true),

    NETEQ("NetEQ", true, false);
}
