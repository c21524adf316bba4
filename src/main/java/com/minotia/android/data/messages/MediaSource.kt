package com.minotia.android.data.messages

/** Which source a compose-bar medium comes from — the pick path, not the resulting [AttachmentKind]
 *  (a gallery pick can be any kind the file turns out to be). The source decides the permission
 *  [permissionsFor] must hold before its entry point may open. */
enum class MediaSource { GALLERY_IMAGE, GALLERY_VIDEO, GALLERY_AUDIO, CAMERA_PHOTO, CAMERA_VIDEO, VOICE_NOTE }
