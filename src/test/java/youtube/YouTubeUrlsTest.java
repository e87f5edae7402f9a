/*
 * Checks YouTubeUrls: video ids from watch and youtu.be links, with null for non-links, and ISO
 * 8601 durations converted to milliseconds.
 */
package youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeUrlsTest {
    @Test
    public void videoIdAndDurationAreParsed() {
        assertEquals("abc123", YouTubeUrls.extractVideoId("https://www.youtube.com/watch?v=abc123&t=4"));
        assertEquals("xyz", YouTubeUrls.extractVideoId("https://youtu.be/xyz"));
        assertNull(YouTubeUrls.extractVideoId("two words"));
        // 1 hour, 2 minutes and 3 seconds make 3723 seconds, which is 3723000 ms.
        assertEquals(3723000L, YouTubeUrls.parseDuration("PT1H2M3S"));
        assertEquals(45000L, YouTubeUrls.parseDuration("PT45S"));
    }
}
