// Stand-in for TextDrawable's ColorGenerator (not served), under the name the code calls: F is the
// palette, and C(key) picks one of its colours by the key's hash, so a key always gets the same colour.
package L;

public class e_2 {
    public static final e_2 F = new e_2(new int[] {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5,
            0xFF00897B, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A});

    public final int[] colors;

    public e_2(int[] colors) {
        this.colors = colors;
    }

    public int C(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
