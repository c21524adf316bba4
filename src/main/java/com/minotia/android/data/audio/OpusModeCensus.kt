package com.minotia.android.data.audio

/**
 * A running census of the coding modes observed from an encoder's output — evidence of
 * what the codec was *actually* producing, as opposed to what was asked of it.
 *
 * A stream in which every packet is CELT-only is flagged as music mode on speech.
 */
class OpusModeCensus {

    /**
     * Keyed by TOC config (0..31). Insertion order means maxByOrNull in getSummary picks the
     * config seen first when counts tie.
     */
    private val counts = linkedMapOf<Int, Int>()

    var packets = 0
        private set
    var speechModePackets = 0
        private set

    /** The TOC of the most recent packet recorded. */
    var last: OpusToc.Toc? = null
        private set

    /** Records the TOC of [packet]. Empty packets are ignored. */
    fun record(packet: ByteArray) {
        // Empty packets return here uncounted, so allWrongMode stays false until at least one
        // non-empty packet arrives.
        val toc = OpusToc.parse(packet) ?: return
        packets++
        counts[toc.config] = (counts[toc.config] ?: 0) + 1
        if (toc.suitsSpeech) speechModePackets++
        last = toc
    }

    /** True when real packets were observed and not one of them is a speech mode. */
    val allWrongMode: Boolean get() = packets > 0 && speechModePackets == 0

    fun reset() {
        counts.clear()
        packets = 0
        speechModePackets = 0
        last = null
    }

    /** A one-line account for a log line: dominant mode first, then a speech-suitability verdict. */
    fun getSummary(): String {
        // Covers the empty census, so the fractions below always have a non-zero packet count.
        if (packets == 0) return "no packets encoded yet"
        val dominant = counts.maxByOrNull { it.value }
        // Rebuilds a TOC from the config alone (config in the top five bits, other bits zero). The
        // description therefore always reads mono, whatever the real packets carried.
        val description = dominant?.let { (config, count) ->
            val toc = OpusToc.parse(byteArrayOf((config shl 3).toByte()))
            "${toc?.description ?: "config $config"} — $count/$packets frames"
        } ?: "unknown"
        val verdict = when {
            allWrongMode -> "  <-- MUSIC MODE ON SPEECH"
            speechModePackets < packets -> "  (mixed: $speechModePackets/$packets suited speech)"
            else -> ""
        }
        return description + verdict
    }
}
