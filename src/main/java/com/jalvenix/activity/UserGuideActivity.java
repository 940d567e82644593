/*
 * Shows a full-screen, three-page guide in a SteadyGallery, with a row of dots marking the current
 * page. The pages are inflated once up front and handed out by a fixed adapter. Tapping the third
 * page closes the guide, and the back key is swallowed, so that tap is the way out offered here.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.SteadyGallery;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class UserGuideActivity extends GroupsBaseActivity {

    /**
     * Must match the length of pointIds, because initViews and selectPoint index both arrays up to
     * this count.
     */
    private static final int PAGE_COUNT = 3;

    private static final int[] pointIds = new int[] { R.id.user_guide_point_1,
            R.id.user_guide_point_2, R.id.user_guide_point_3 };

    private SteadyGallery gallery;
    private ImageView[] pointImages = new ImageView[PAGE_COUNT];
    private View[] pageViews = new View[PAGE_COUNT];

    public void initViews() {
        gallery = (SteadyGallery) findViewById(R.id.user_guide_gallery);

        for (int i = 0; i < PAGE_COUNT; i++) {
            pointImages[i] = (ImageView) findViewById(pointIds[i]);
            // Every page inflates the same layout and is resized to the screen's width and height,
            // so one page fills the gallery.
            pageViews[i] = getLayoutInflater().inflate(R.layout.new_function_view, null);
            LinearLayout guideRoot = (LinearLayout) pageViews[i].findViewById(R.id.user_guide_root);
            RelativeLayout.LayoutParams parames = (RelativeLayout.LayoutParams) guideRoot.getLayoutParams();
            parames.width = GroupsHelper.getScreenWidth(this, 0);
            parames.height = GroupsHelper.getScreenHeight(this, 0);

            guideRoot.setLayoutParams(parames);
        }

        // Only the last page closes the guide.
        pageViews[2].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final GuidePagerAdapter adapter = new GuidePagerAdapter();

        // Zero spacing keeps the full-screen pages edge to edge.
        gallery.setSpacing(0);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long id) {
                selectPoint(position);
            }

            @Override
            public void onNothingSelected(AdapterView< ?> parent) {

            }
        });

        // Marks the first dot before any selection event arrives.
        selectPoint(0);
    }

    /**
     * Sets the focus dot on index and the plain dot on all the others. An index outside 0 to 2
     * leaves every dot plain.
     */
    public void selectPoint(int index) {

        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i == index) {
                pointImages[i].setImageResource(R.drawable.icon_point_focus);
            } else {
                pointImages[i].setImageResource(R.drawable.icon_point_not_focus);
            }
        }
    }

    public class GuidePagerAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the prebuilt view for the position and ignores convertView, so each page
            // keeps its own view and the third keeps its click listener.
            return pageViews[position];
        }

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        initViews();
        // Clears the home-guide setting as soon as the guide opens, not when the user finishes it.
        AppSettingsStore.setHomeGuide(UserGuideActivity.this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCurrentUserChanged(boolean needConnect) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming back keeps the user on the guide; other keys fall through to the default
            // handling.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
