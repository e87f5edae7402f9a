// Stand-in for TextDrawable's ColorGenerator (not served): MATERIAL is the palette, and getColor(key)
// picks one of its colours by the key's hash, so a key always gets the same colour.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5,
            0xFF00897B, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A});

    public final int[] colors;

    public ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
