/*
 * Seven player kinds, from standalone and speaker mode to incompatible version.
 */
package app.playback;

public enum PlayerKind
{
    Standalone,
    LocalPlayer,
    PlayerSpeakerMode,
    JavaSE,
    Wave,
    IncompatibleVersion,
    AndroidTV;
}
