/*
 * Activity that, on creation, calls the superclass and then inflates the
 * activity_test_gif_image_view layout; it keeps no state.
 */
package test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valmedor.www.R;

public class TestGifImageViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gif_image_view);
    }
}
