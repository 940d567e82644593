// Stand-in for the photo selector library's preview screen (com.photoselector.ui, which no
// registry serves): shows the photo at "position" of the path list "photos"; a tap moves to the
// next one. A photo that is not a readable local file shows its path instead.
package com.photoselector.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PhotoPreviewActivity extends Activity {
    private ArrayList<String> photos;
    private int position;
    private ImageView image;
    private TextView caption;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photos = (ArrayList<String>) getIntent().getSerializableExtra("photos");
        if (photos == null)
            photos = new ArrayList<String>();
        position = getIntent().getIntExtra("position", 0);

        FrameLayout root = new FrameLayout(this);
        image = new ImageView(this);
        caption = new TextView(this);
        root.addView(image);
        root.addView(caption);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!photos.isEmpty()) {
                    position = (position + 1) % photos.size();
                    show();
                }
            }
        });
        setContentView(root);
        show();
    }

    private void show() {
        if (position < 0 || position >= photos.size())
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(photos.get(position));
        image.setImageBitmap(bitmap);
        caption.setText(bitmap == null ? photos.get(position) : "");
    }
}
