/*
 * Four install source values, including a none and an unknown case.
 */
package app.playback;

public enum InstallSource
{
    None,
    Unknown,
    Google,
    Amazon;
}
