/*
 * Sets up one RichEditor screen. onCreate sizes the editor to the screen width with a fixed
 * height, sets its font size, colour, padding and placeholder, and then registers listeners. Title
 * and content changes both appear in a plain TextView below the editor, and decoration changes
 * arrive with a null-checked list of types.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.richeditor.RichEditor;
import com.valmedor.www.R;

import java.util.List;

public class RichEditorActivity extends Activity {

    private RichEditor editor;

    private TextView previewView;

    private ImageButton imageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rich_editor);

        editor = (RichEditor) findViewById(R.id.editor);

        editor.setEditorHeight(200);
        // The width comes from GroupsHelper so the editor spans the device screen.
        int screenWidth = GroupsHelper.getScreenWidth(getApplication(), 0);
        editor.setEditorWidth(screenWidth);
        editor.setEditorFontSize(22);
        editor.setEditorFontColor(Color.RED);
        editor.setPadding(10, 10, 10, 10);

        editor.setPlaceholder("Insert text here...");

        previewView = (TextView) findViewById(R.id.preview);
        // Every text change copies the current content into previewView.
        editor.setOnTextChangeListener(new RichEditor.TextChangeListener() {
            @Override
            public void onTitleChange(String text) {
                previewView.setText(text);
            }

            @Override
            public void onContentChange(String text) {
                // Title and content share previewView, so it shows whichever text changed most
                // recently.
                previewView.setText(text);
            }
        });

        editor.setOnDecorationChangeListener(new RichEditor.DecorationChangeListener() {
            @Override
            public void onDecorationChange(String text, List<RichEditor.Type> types) {
                if (types != null) {
                    for (RichEditor.Type type : types) {
                    }
                }

            }
        });


    }

}
