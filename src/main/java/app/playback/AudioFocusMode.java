/*
 * Three constants, Full, Duck and Mute, with no fields or behaviour.
 */
package app.playback;

public enum AudioFocusMode
{
    Full,
    Duck,
    Mute;
}
