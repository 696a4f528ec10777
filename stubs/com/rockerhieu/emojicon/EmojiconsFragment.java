// Stand-in for emojicon's EmojiconsFragment: a small hidden grid of common emoji that types into the host's EmojiconEditText.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * There is no backspace key and there are no emoji categories or recent list, unlike the library's
 * fragment.
 */
public class EmojiconsFragment extends Fragment {
    private static final int[] EMOJI_CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F618, 0x1F609, 0x1F60E, 0x1F622,
            0x1F62D, 0x1F621, 0x1F44D, 0x1F44B, 0x1F64F, 0x1F44F, 0x2764, 0x1F389
    };
    private static final int COLUMNS = 8;

    public interface EmojiconsListener {
        EmojiconEditText getEmojiconEditText();

        void onKeyboardToggled(boolean isShowingKeyboard);
    }

    private EmojiconsListener listener;
    private View grid;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof EmojiconsListener)) {
            throw new ClassCastException(context + " must implement EmojiconsFragment.EmojiconsListener");
        }
        listener = (EmojiconsListener) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < EMOJI_CODE_POINTS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                rows.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final String emoji = new String(Character.toChars(EMOJI_CODE_POINTS[i]));
            TextView cell = new TextView(context);
            cell.setText(emoji);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            cell.setGravity(Gravity.CENTER);
            int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
            cell.setPadding(0, pad, 0, pad);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertEmoji(emoji);
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Stays GONE until showHideEmojisPopup is called, whereas the library's fragment shows its
        // emoji pages as soon as it is added.
        rows.setVisibility(View.GONE);
        grid = rows;
        return rows;
    }

    @Override
    public void onDestroyView() {
        grid = null;
        super.onDestroyView();
    }

    public void showHideEmojisPopup() {
        if (grid == null || listener == null) {
            return;
        }
        EmojiconEditText editText = listener.getEmojiconEditText();
        InputMethodManager imm = (InputMethodManager) grid.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (grid.getVisibility() != View.VISIBLE) {
            if (imm != null && editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            grid.setVisibility(View.VISIBLE);
            listener.onKeyboardToggled(true);
        } else {
            grid.setVisibility(View.GONE);
            if (imm != null && editText != null) {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
            listener.onKeyboardToggled(false);
        }
    }

    private void insertEmoji(String emoji) {
        if (listener == null) {
            return;
        }
        EmojiconEditText editText = listener.getEmojiconEditText();
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }
}
