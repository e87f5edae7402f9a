/*
 * Four channel modes: mono, stereo, left and right.
 */
package app.playback;

public enum ChannelMode
{
    Mono,
    Stereo,
    Left,
    Right;

}
