/*
 * Enumerates six listener keys; each identifier is also its enum name string.
 */
package tech.pritafen.ralrirel.android.service.model.appListeners

enum class AppListenerCommonKeys {
    onResume,
    onLostUserFocus,
    onUserTappedActiveTab,
    onKeyboardChange,
    onMediaSessionPlay,
    onMediaSessionPause;
}
