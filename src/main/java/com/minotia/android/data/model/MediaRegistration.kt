package com.minotia.android.data.model

/** Валидные данные регистрации медиа-сессии. */
data class MediaRegistration(
    val mediaKey: ByteArray,
    val relayPort: Int,
    /** Хост медиа-relay; null — не задан. */
    val relayHost: String? = null,
) {
    // Ключ сравнивается по содержимому, а не по ссылке.
    override fun equals(other: Any?): Boolean =
        this === other || (other is MediaRegistration && mediaKey.contentEquals(other.mediaKey) &&
            relayPort == other.relayPort && relayHost == other.relayHost)

    /**
     * Uses the same three fields as equals, with the key by content, so equal registrations hash
     * equally; a null host adds 0.
     */
    override fun hashCode(): Int =
        (mediaKey.contentHashCode() * 31 + relayPort) * 31 + (relayHost?.hashCode() ?: 0)
}
