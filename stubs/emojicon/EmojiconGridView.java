/*
 * Stand-in for the emojicon library's grid (not served): shows the emoji of the Unicode
 * emoticons block and hands a tapped one to the hosting activity, which implements
 * OnEmojiconClickListener.
 */
package emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import emojicon.emoji.EmojiconItem;
import emojicon.listener.OnEmojiconClickListener;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridView extends GridView implements AdapterView.OnItemClickListener {
    private static final int FIRST_EMOTICON = 0x1F600, LAST_EMOTICON = 0x1F64F;

    public EmojiconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        List<EmojiconItem> items = new ArrayList<>();
        for (int codePoint = FIRST_EMOTICON; codePoint <= LAST_EMOTICON; codePoint++) {
            items.add(new EmojiconItem(new String(Character.toChars(codePoint))));
        }
        setNumColumns(AUTO_FIT);
        setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((OnEmojiconClickListener) getContext()).onEmojiconClicked((EmojiconItem) parent.getItemAtPosition(position));
    }
}
