/*
 * Pulls video and playlist ids out of YouTube URLs with regular expressions and converts ISO 8601
 * durations to milliseconds. Each pattern captures the id in group 3. extractVideoId tries watch,
 * short and music watch URLs in turn before accepting a bare token. extractPlaylistId tries
 * playlist then music playlist URLs and returns null if neither matches.
 */
package youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YouTubeUrls {
    /**
     * The lazy group 3 stops at the first space, '&' or end of input, so ?list=X&index=2 yields X.
     */
    public static final Pattern playlistPattern = Pattern.compile("(http|https)://(www\\.|m.|)youtube\\.com/playlist\\?list=(.+?)( |\\z|&)");
    public static final Pattern musicPlaylistPattern = Pattern.compile("(http|https)://(www\\.|m.|)music.youtube\\.com/playlist\\?list=(.+?)( |\\z|&)");
    public static final Pattern watchPattern = Pattern.compile("(http|https)://(www\\.|m.|)youtube\\.com/watch\\?v=(.+?)( |\\z|&)");
    public static final Pattern musicWatchPattern = Pattern.compile("(http|https)://(www\\.|m.|)music.youtube\\.com/watch\\?v=(.+?)( |\\z|&)");
    public static final Pattern shortUrlPattern = Pattern.compile("(http|https)://(www\\.|)youtu.be/(.+?)( |\\z|&)");

    // Duration unit letters and their length in seconds
    public static final Object[][] durationUnits = {
            {"H", 60 * 60},
            {"M", 60},
            {"S", 1},
    };

    // Returns the video id from a URL, or the input itself if it is a bare id
    public static String extractVideoId(String ytUrl) {
        Matcher matcher = watchPattern.matcher(ytUrl);
        String videoId = null;

        if (matcher.find()) {
            videoId = matcher.group(3);
        } else {
            matcher = shortUrlPattern.matcher(ytUrl);
            if (matcher.find()) {
                videoId = matcher.group(3);
            } else {
                matcher = musicWatchPattern.matcher(ytUrl);
                if (matcher.find()) {
                    videoId = matcher.group(3);
                } else {
                    // Accepts any run of visible non-space characters as an id; input containing a
                    // space, or empty input, yields null.
                    if (ytUrl.matches("\\p{Graph}+?")) {
                        videoId = ytUrl;
                    }
                }
            }
        }

        return videoId;
    }

    // Parses a duration such as PT1H2M3S into milliseconds
    public static long parseDuration(String duration) {
        // Drops the two-character PT prefix; units are then read in H, M, S order, each number
        // being the text before its letter, which is cut away afterwards.
        duration = duration.substring(2);
        int i = 0;
        int timeEnd;
        long milliseconds = 0;
        while (i < durationUnits.length) {
            if ((timeEnd = duration.indexOf((String) durationUnits[i][0])) != -1) {
                String timeStr = duration.substring(0, timeEnd);
                int unitCount = Integer.parseInt(timeStr);
                // For example 1H2M3S adds 3600000, 120000 and 3000, giving 3723000.
                milliseconds += unitCount * (int) durationUnits[i][1] * 1000;
                duration = duration.substring(timeStr.length() + 1);
            }
            i++;
        }
        return milliseconds;
    }

    public static String thumbnailUrl(String videoId) {
        return System.getProperty("youtube.ytimg", "http://i1.ytimg.com") + "/vi/" + videoId + "/hqdefault.jpg";
    }

    public static String extractPlaylistId(String ytUrl) {
        Matcher matcher = playlistPattern.matcher(ytUrl);
        String playlistId = null;
        if (matcher.find()) {
            playlistId = matcher.group(3);
        } else {
            matcher = musicPlaylistPattern.matcher(ytUrl);
            if (matcher.find()) {
                playlistId = matcher.group(3);
            }
        }
        return playlistId;
    }
}
