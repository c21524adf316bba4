package com.minotia.android.data.messages

import com.minotia.android.R
import com.minotia.android.text.uiText

/** Map attachment kinds to the message type a composed send should carry. */
fun messageTypeForAttachments(kinds: List<AttachmentKind>): MessageType = when {
    // Mixed kinds, for example IMAGE plus VIDEO, become FILE. Only uniform image or video drafts
    // get their own type.
    kinds.isEmpty() -> MessageType.TEXT
    kinds.all { it == AttachmentKind.IMAGE } -> MessageType.IMAGE
    kinds.all { it == AttachmentKind.VIDEO } -> MessageType.VIDEO
    else -> MessageType.FILE
}

/**
 * Validate a draft locally. Returns a [DraftRejection] the UI shows as calm inline text
 * (never a modal), or null when the draft is sendable. An empty-text draft with no attachments is
 * rejected too (nothing would be sent).
 */
fun validateDraft(body: String, files: List<DraftAttachment>): DraftRejection? {
    // Only the first problem is reported. The file count is checked before any per-file check, so
    // a 6-file draft always reads TOO_MANY_FILES.
    if (files.size > 5) {
        return DraftRejection(
            DraftProblem.TOO_MANY_FILES,
            uiText(R.string.messages_error_too_many_files, 5, files.size),
        )
    }
    for (f in files) {
        val kind = kindForContentType(f.contentType)
        if (kind == null) {
            return DraftRejection(
                DraftProblem.TYPE_NOT_ALLOWED,
                uiText(R.string.messages_error_type_not_allowed, f.name, normalizeContentType(f.contentType).ifEmpty { UNKNOWN_TYPE_PLACEHOLDER }),
            )
        }
        // getValue throws if the kind has no entry in MAX_BYTES_BY_KIND.
        val limit = MAX_BYTES_BY_KIND.getValue(kind)
        if (f.sizeBytes > limit) {
            return DraftRejection(
                DraftProblem.FILE_TOO_LARGE,
                uiText(R.string.messages_error_file_too_large, f.name, megabytesText(f.sizeBytes), megabytesText(limit)),
            )
        }
        // The order within each file is type, then size limit, then emptiness.
        if (f.sizeBytes == 0L) {
            return DraftRejection(DraftProblem.FILE_EMPTY, uiText(R.string.messages_error_file_empty, f.name))
        }
    }
    val total = files.sumOf { it.sizeBytes }
    // 48 MiB total per message
    if (total > 50331648L) {
        return DraftRejection(
            DraftProblem.TOTAL_TOO_LARGE,
            uiText(R.string.messages_error_total_too_large, megabytesText(total), megabytesText(50331648L)),
        )
    }
    // Checked last. A whitespace-only body is fine when files are attached.
    if (body.isBlank() && files.isEmpty()) {
        return DraftRejection(DraftProblem.NOTHING_TO_SEND, uiText(R.string.messages_error_nothing_to_send))
    }
    return null
}

/**
 * Shown when the content type normalizes to an empty string.
 */
private const val UNKNOWN_TYPE_PLACEHOLDER = "—"

/** A byte count as a 1-decimal megabyte figure (round-half-up), e.g. `52428800` → `"50.0"`, and
 *  `10485761` → `"10.0"`. Integer math only, so the tenths can never drift a digit. */
fun megabytesText(bytes: Long): String {
    // Adding half a megabyte rounds half-up. For example, 10485761 → (104857610 + 524288) /
    // 1048576 = 100 → "10.0".
    val tenths = (bytes * 10 + MEGABYTE / 2) / MEGABYTE
    return "${tenths / 10}.${tenths % 10}"
}

private const val MEGABYTE = 1024L * 1024L
