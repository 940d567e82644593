/*
 * Shows a list of images full screen in a swipeable pager, one zoomable PhotoView per page, with a
 * page counter and a button that downloads the full-size original of the current page. showItems
 * fills the items list, builds a fresh ImagePagerAdapter over it, sizes the window, shows the
 * dialog and registers it with DownloadManager2, while cancel and dismiss unregister it. The
 * download callbacks update the button text, then put the finished original into the current
 * page's view, which the adapter keeps by position. Long-pressing an image offers saving or
 * forwarding it, and tapping it closes the dialog.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.ImageDownloader;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupFileListContent;
import com.valmedor.threadmission.DownloadManager2;
import com.valmedor.threadmission.DownloadManager2.DownloadListener;
import com.valmedor.threadmission.DownloadManager2.DownloadTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片查看弹框
 */
public class ImagePagerDialog extends Dialog implements DownloadListener {
    /**
     * Static, so the 700 ms reopen guard in showItems is shared by every instance of this dialog.
     */
    private static long lastOpenTime = 0;

    /**
     * One page: url is the image to show, either an http url or a local file path. updateButton
     * passes thumbUrl to parseIntOr for the size label, and showImages leaves it empty.
     */
    public static class ImageItem {
        public ImageItem(String url, String thumbUrl) {
            this.url = url;
            this.thumbUrl = thumbUrl;
        }

        public String url = "";
        public String thumbUrl = "";
    }

    private Activity activity = null;
    private ImageCache imageCache = new ImageCache();
    private int backgroundColor = Color.BLACK;
    private ViewPager pager = null;
    private TextView pageCounter = null;
    private Button showSourceButton = null;
    /**
     * The adapter's getCount and instantiateItem and the download callbacks read this live.
     * showItems replaces it only together with a new adapter.
     */
    private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
    private ImagePagerAdapter adapter = null;
    private Window window = null;
    private GroupChatContent chatContent;  // 转发图片时提供宽高和文件id

    /**
     * 去掉后缀后的url是否在缓存中
     */
    public static boolean isCached(String url) {
        // An empty result, for example from a null url, answers false without consulting the
        // cache.
        url = stripSuffix(url);
        return !url.equals("") && ImageCache.isCached(url);
    }

    /**
     * 判断原图的url是否有后缀，如果有，则要去掉
     */
    public static String stripSuffix(String url) {
        // Removal happens only for a trailing suffix: "p/a.jpg!thumbnail" becomes "p/a.jpg",
        // "p/a.jpg" comes back unchanged, and a null url becomes "".
        if (url != null) {
            if (url.endsWith("!normal"))
                url = url.replace("!normal", "");
            else if (url.endsWith("!thumbnail"))
                url = url.replace("!thumbnail", "");
        } else {
            url = "";
        }
        return url;
    }

    public ImagePagerDialog(Activity activity) {
        super(activity, R.style.scanImageDialog);
        this.activity = activity;
        this.setContentView(R.layout.dialog_groups_image_pager);
        pager = (ViewPager) getWindow().findViewById(R.id.image_pager);
        pageCounter = (TextView) getWindow().findViewById(R.id.pages);
        showSourceButton = (Button) getWindow().findViewById(R.id.show_src_pic_btn);
        showSourceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSourceImage();
            }
        });
        // window must be set here because updateWindowSize, run from showItems, reads it.
        window = this.getWindow();
    }

    @Override
    public void cancel() {
        super.cancel();
        DownloadManager2.removeListener(ImagePagerDialog.this);
    }

    private void loadSourceImage() {
        // The tag is the ImageItem that updateButton stored for the page on screen.
        ImageItem imageItem = (ImageItem) showSourceButton.getTag();
        String url = stripSuffix(imageItem.url);
        DownloadTask task = DownloadManager2.findTask(url);
        // A download already registered for this url is not started again, so repeated taps leave
        // the current percentage text as it is.
        if (null != task) {
            return;
        }
        File path = new File(GlobalDefine.downloadDir);
        // Progress and completion come back through onProgress, onDownloadSuccess and
        // onDownloadFailed, which showItems registered via addListener.
        DownloadManager2.startDownload(url, new File(GroupsHelper.getCachePathTruncated(url)), path, false);
        showSourceButton.setText("0%");
    }

    private void updateButton(int page) {
        // Hidden by default and shown only when the item has a non-empty stripped url that is not
        // yet cached, so an already cached original keeps the button hidden.
        showSourceButton.setVisibility(View.INVISIBLE);
        ImageItem item = items.get(page);

        if (!stripSuffix(item.url).equals("")) {
            if (!isCached(item.url)) {
                showSourceButton.setVisibility(View.VISIBLE);
            }
        }
        showSourceButton.setTag(item);
        // thumbUrl goes to parseIntOr with 0 as its second argument. A nonzero result is formatted
        // as a file size and appended to the label, while 0 keeps the plain label.
        final int internalWidth = GroupsHelper.parseIntOr(item.thumbUrl, 0);
        if (internalWidth == 0) {
            showSourceButton.setText("查看原图");
        } else {

            showSourceButton.setText("查看原图" + "(" + GroupsHelper.formatFileSize(internalWidth) + ")");
        }
    }

    private void updateWindowSize() {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Width and height both come from the screen size, so the dialog covers the whole screen.
        lp.width = GroupsHelper.getScreenWidth(activity, 0);
        lp.height = GroupsHelper.getScreenHeight(activity, 0);
        window.setAttributes(lp);
    }

    @Override
    public void onProgress(final DownloadTask task) {
        if (pager.getCurrentItem() < items.size()) {
            // Integer percent, e.g. 512 of 2048 bytes gives 25; the text changes only when the
            // current page's stripped url matches the task. An unknown total (0, or -1 when the
            // server sends no length) shows 0%.
            int progress = task.total > 0 ? (int) (task.downloaded * 100L / task.total) : 0;
            if (stripSuffix(items.get(pager.getCurrentItem()).url).equals(task.url)) {
                showSourceButton.setText(progress + "%");
            }
        }
    }

    @Override
    public void onDownloadSuccess(String url) {
        // Only the page on screen is updated; a download that finishes for another page changes
        // nothing here.
        if (pager.getCurrentItem() < items.size() && stripSuffix(items.get(pager.getCurrentItem()).url).equals(url)) {
            showSourceButton.setVisibility(View.INVISIBLE);
            // The view is looked up by position in the map filled by instantiateItem, and is null
            // when that page has no view.
            PhotoView imageView = adapter.getPhotoView(pager.getCurrentItem());
            if (null != imageView) {
                Bitmap bitmap = ImageCache.loadBitmapFromUrl(url);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onDownloadFailed(String url) {
        // Shown for any failed url, not only the current page's.
        GroupsHelper.showToast("下载原图失败", 10);
    }

    @Override
    public void dismiss() {
        // The background turns transparent and the counter hides at once, while super.dismiss is
        // posted to the pager's message queue and runs after the current event has been handled.
        pager.setBackgroundColor(Color.argb(0, 255, 255, 255));
        pageCounter.setVisibility(ViewGroup.INVISIBLE);
        DownloadManager2.removeListener(ImagePagerDialog.this);
        pager.post(new Runnable() {
            @Override
            public void run() {
                ImagePagerDialog.super.dismiss();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception thrown while dispatching a touch is printed, and the event is reported as
        // consumed by returning true.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return true;
    }

    public void setPagerBackground(int color) {
        // Only stored here; it takes effect the next time showItems applies it to the pager.
        backgroundColor = color;
    }

    public void showImages(ArrayList<String> images, int currentIndex) {
        // Null or empty input shows nothing. Each url is wrapped with an empty thumbUrl and no
        // chat content, so the button shows no size and forwarding sends no width, height or file
        // id.
        if (null == images || images.isEmpty()) {
            return;
        }
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        for (String imageUrl : images) {
            imageItems.add(new ImageItem(imageUrl, ""));
        }
        showItems(imageItems, currentIndex, null);
    }

    public void showItems(final ArrayList<ImageItem> newItems, int currentIndex, GroupChatContent groupChatContent) {
        long now = System.currentTimeMillis();
        // Calls are ignored while the dialog is showing or within 700 ms of the last accepted
        // opening. For example, an opening at 1000 ms blocks a call at 1500 ms but not one at 1700
        // ms.
        if (!this.isShowing() && (now - lastOpenTime) >= 700) {
            this.chatContent = groupChatContent;
            lastOpenTime = now;
            // items is assigned before the adapter is created and attached, because the adapter
            // reads it. currentIndex must lie within newItems, because updateButton calls
            // items.get with it.
            items = newItems;
            pager.setBackgroundColor(backgroundColor);
            adapter = new ImagePagerAdapter();
            pager.setAdapter(adapter);
            pager.setCurrentItem(currentIndex);
            pageCounter.setText((currentIndex + 1) + "/" + newItems.size());
            updateButton(currentIndex);
            // One image or fewer hides the counter; three images opened at index 1 show "2/3".
            if (newItems.size() <= 1) {
                pageCounter.setVisibility(View.INVISIBLE);
            } else {
                pageCounter.setVisibility(View.VISIBLE);
            }
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageCounter.setText((position + 1) + "/" + newItems.size());
                    updateButton(position);
                }
            });

            updateWindowSize();
            setCanceledOnTouchOutside(true);
            show();
            // Registered after show; cancel and dismiss remove the listener again.
            DownloadManager2.addListener(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The per-dialog cache holds the thumbnails fetched in instantiateItem, and finalize is
        // called on it directly when the window detaches.
        imageCache.finalize();
    }

    class ImagePagerAdapter extends PagerAdapter {
        /**
         * Maps a page position to the PhotoView built for it, so onDownloadSuccess can reach the
         * view on screen.
         */
        private HashMap<Integer, PhotoView> photoViews = new HashMap<Integer, PhotoView>();

        private PhotoView getPhotoView(int i) {
            return photoViews.get(new Integer(i));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its PhotoView, since instantiateItem returns the view it adds.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView imageView = new PhotoView(container.getContext());
            final ImageItem item = items.get(position);
            // A cached original is decoded from the stripped url. Otherwise the thumbnail form of
            // the url is fetched from this dialog's cache; for http urls it is passed to
            // ImageLoader.displayDisk along with the view and the cache, and any other url is
            // decoded directly as a local file.
            if (isCached(item.url)) {
                Bitmap bitmap = ImageCache.loadBitmapFromUrl(stripSuffix(item.url));
                imageView.setImageBitmap(bitmap);
            } else {
                String httpPathStr = GroupsHelper.appendThumbnailSuffix(item.url);
                Bitmap oldBitmap = imageCache.getOrLoadBitmap(httpPathStr);
                if (GroupsHelper.isHttpUrl(item.url)) {
                    ImageLoader.getInstance().displayDisk(item.url, imageView, oldBitmap, imageCache);
                } else { // 本地图片
                    Bitmap bitmap = ImageCache.decodeBitmapFile(item.url);
                    imageView.setImageBitmap(bitmap);
                }
            }
            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // Tapping the image closes the whole dialog.
                    ImagePagerDialog.this.dismiss();
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // This local list shadows the dialog's items field inside the listener and
                    // holds only the three menu labels.
                    ArrayList<String> items = new ArrayList<String>();
                    items.add("保存到相册");
                    items.add("转发");
                    items.add("取消");

                    final CharSequence[] sequences = items.toArray(new CharSequence[items.size()]);
                    DialogHelper.createTitledDialog(activity, "").setItems(sequences, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The choice is matched by its label text, so "取消" matches neither
                            // branch and only closes the menu.
                            CharSequence option = sequences[which];
                            if (option.equals("保存到相册")) {
                                new ImageDownloader(activity, item.url);
                            } else if (option.equals("转发")) {
                                GroupFileListContent.GroupFileContent content = new GroupFileListContent.GroupFileContent();
                                content.setFile_url(item.url);
                                // Width, height and file id come from the chat message only when
                                // showItems received one; otherwise only the url and type are set.
                                if (ImagePagerDialog.this.chatContent != null) {
                                    content.setWidth(ImagePagerDialog.this.chatContent.getParams().getWidth());
                                    content.setHeight(ImagePagerDialog.this.chatContent.getParams().getHeight());
                                    content.setId(ImagePagerDialog.this.chatContent.getParams().getFile_id());
                                }
                                content.setType("pic");
                                ForwardFileDialog dialog_ = new ForwardFileDialog(activity, content);
                                dialog_.show();
                            }
                        }
                    }).setTitle("").create().show();
                    return true;
                }
            });

            container.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            // Stored after adding, so getPhotoView can find this page's view later.
            photoViews.put(new Integer(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Besides removing the view, this clears its bitmap and drops the item's url from the
            // per-dialog cache.
            container.removeView((View) object);
            PhotoView imageView = photoViews.get(new Integer(position));
            final ImageItem item = items.get(position);
            System.out.println("destroyItem " + position);
            if (null != imageView && null != item) {
                imageView.setImageBitmap(null);
                imageCache.remove(item.url);
            }
        }
    }

}
