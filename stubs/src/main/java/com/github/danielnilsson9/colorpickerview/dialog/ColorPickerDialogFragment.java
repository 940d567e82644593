// Stand-in for the colour picker dialog (com.github.danielnilsson9.colorpickerview, which no
// registry serves): a list of named colours, each shown in its colour. The chosen colour goes to
// the hosting activity, which implements ColorPickerDialogListener.
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class ColorPickerDialogFragment extends DialogFragment {
    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final String[] NAMES = { "黑色", "灰色", "红色", "橙色", "绿色", "蓝色", "紫色" };
    private static final int[] COLORS = { 0xff000000, 0xff888888, 0xffe53935, 0xfffb8c00, 0xff43a047, 0xff1e88e5, 0xff8e24aa };

    /** title and okButtonText may be null; the initial colour and the alpha slider are not used here. */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText, int initialColor, boolean showAlphaSlider) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = getArguments().getInt("id");
        CharSequence[] items = new CharSequence[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            SpannableString name = new SpannableString("■ " + NAMES[i]);
            name.setSpan(new ForegroundColorSpan(COLORS[i]), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = name;
        }
        String title = getArguments().getString("title");
        return new AlertDialog.Builder(getActivity()).setTitle(title == null ? "选择颜色" : title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ColorPickerDialogListener) getActivity()).onColorSelected(dialogId, COLORS[which]);
                    }
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof ColorPickerDialogListener)
            ((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
    }
}
