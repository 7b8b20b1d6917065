/*
 * Stand-in for the emojicon library (not served): told which emoji was tapped.
 */
package emojicon.listener;

import emojicon.emoji.EmojiconItem;

public interface OnEmojiconClickListener {
    void onEmojiconClicked(EmojiconItem emojicon);
}
