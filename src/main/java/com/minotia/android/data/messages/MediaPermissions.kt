package com.minotia.android.data.messages

import android.Manifest

/**
 * Which runtime permissions a media source needs on a given SDK level — pure constants/data, so
 * the version-gated table is JVM-testable without booting a device.
 */

/** The legacy storage permission, pinned by name in the version-gated mapping. */
const val LEGACY_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"

/** Android 14+ "select photos and videos" grant (`Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED`):
 *  a *partial* picker grant, pinned by name like [LEGACY_READ_EXTERNAL_STORAGE]. */
const val READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"

/**
 * The runtime permissions [source] needs at API [sdkInt]. Gallery media reads the granular media
 * permissions from API 33 (Android 13+), falling back to the pre-33 storage permission;
 * CAMERA/RECORD_AUDIO are version-stable.
 */
fun permissionsFor(source: MediaSource, sdkInt: Int): List<String> = when (source) {
    MediaSource.CAMERA_PHOTO,
    MediaSource.CAMERA_VIDEO -> listOf(Manifest.permission.CAMERA)
    MediaSource.VOICE_NOTE -> listOf(Manifest.permission.RECORD_AUDIO)
    MediaSource.GALLERY_IMAGE -> when {
        // From 34 the partial "selected photos" grant is requested alongside the full one, so a
        // partial answer still opens the picker.
        sdkInt >= 34 -> listOf(Manifest.permission.READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED)
        sdkInt >= 33 -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
        else -> listOf(LEGACY_READ_EXTERNAL_STORAGE)
    }
    MediaSource.GALLERY_VIDEO -> when {
        sdkInt >= 34 -> listOf(Manifest.permission.READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED)
        sdkInt >= 33 -> listOf(Manifest.permission.READ_MEDIA_VIDEO)
        else -> listOf(LEGACY_READ_EXTERNAL_STORAGE)
    }
    // Audio has no partial grant, so even on 34+ only the full audio permission applies.
    MediaSource.GALLERY_AUDIO -> when {
        sdkInt >= 33 -> listOf(Manifest.permission.READ_MEDIA_AUDIO)
        else -> listOf(LEGACY_READ_EXTERNAL_STORAGE)
    }
}

/**
 * Whether a picker/camera can be opened from the *currently granted* runtime permissions — a pure,
 * JVM-testable guard.
 *
 * Usable when every [permissionsFor] entry other than READ_MEDIA_VISUAL_USER_SELECTED is granted.
 * For gallery image/video sources, READ_MEDIA_VISUAL_USER_SELECTED alone (partial access) is usable too.
 */
fun isVisualAccessUsable(granted: Set<String>, source: MediaSource, sdkInt: Int): Boolean {
    val required = permissionsFor(source, sdkInt)
    if (required.isEmpty()) return true
    // The partial grant is optional. For example, GALLERY_IMAGE at 34 with only READ_MEDIA_IMAGES
    // granted is usable.
    val nonPartial = required.filterNot { it == READ_MEDIA_VISUAL_USER_SELECTED }
    if (granted.containsAll(nonPartial)) return true
    // A partial-only grant unlocks image and video galleries, never camera, voice or audio.
    return READ_MEDIA_VISUAL_USER_SELECTED in granted &&
        source in setOf(MediaSource.GALLERY_IMAGE, MediaSource.GALLERY_VIDEO)
}
