/*
 * Stand-in for the emojicon library (not served): one emoji, as its text.
 */
package emojicon.emoji;

public class EmojiconItem {
    private final String emoji;

    public EmojiconItem(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public String toString() {
        return emoji;
    }
}
