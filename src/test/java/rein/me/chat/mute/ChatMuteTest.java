/* Tests the duration rules /mutechat rests on: ChatMuteManager.parseDuration and format. */
package rein.me.chat.mute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs with no server, checking the static parseDuration, which gives milliseconds or -1, and
 * format, which splits milliseconds into day, hour, minute and second parts.
 */
class ChatMuteTest {

    @Test
    void parsesChainedPartsAndRejectsTheRest() {
        assertEquals(30_000, ChatMuteManager.parseDuration("30s"));
        assertEquals(5_400_000, ChatMuteManager.parseDuration("1h30m"));
        // Units are read without regard to case.
        assertEquals(2 * 86_400_000L, ChatMuteManager.parseDuration("2D"));
        // Empty, zero, unitless, spaced, trailing-junk and 31-day inputs all give -1.
        for (String bad : new String[] {"", "0s", "10", "1h x30m", "30m!", "31d", "abc"}) {
            assertEquals(-1, ChatMuteManager.parseDuration(bad), bad);
        }
    }

    @Test
    void formatsRoundedUpParts() {
        assertEquals("1h 30m", ChatMuteManager.format(5_400_000));
        // 86,400,001 ms is one day plus 1 ms, which rounds up to "1s".
        assertEquals("1d 1s", ChatMuteManager.format(86_400_001));
        assertEquals("0s", ChatMuteManager.format(0));
    }
}
