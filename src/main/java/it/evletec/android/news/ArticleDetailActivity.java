/*
 * Shows one article passed in the "detailsBundle" intent extra. onCreate fills the title, date and
 * HTML body, sizes the image frame and derives savedImageName from the image URL. Each onResume
 * starts a background task that fetches the image into a disk-backed BitmapsCache under that name
 * and shows it, and onPause cancels that task. Tapping the image opens FullPictureActivity with
 * the cached file name. The video button, shown only when a video link exists, opens
 * VideoPlayerActivity after a connectivity check.
 */
package it.evletec.android.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evletec.android.BitmapsCache;
import it.evletec.android.R;
import it.evletec.android.ads.AdsView;

import calnetix.CommonConstantsAndPaths;
import calnetix.CommonMethods;
import calnetix.Utils;

public class ArticleDetailActivity extends Activity implements View.OnClickListener {

    private ImageView mArticleImageView;
    private ProgressBar mProgress;
    private TextView mArticleTextView;
    private TextView titleView;
    private TextView dateView;
    /**
     * Cache file name derived from the image URL; stays empty when the bundle has no image, and is
     * shared by the download task, the full-picture screen and the video thumbnail path.
     */
    private String savedImageName = "";
    private BitmapsCache mCache;
    private Button mVideoButton;
    private String image;
    private AdsView mAdsView;
    /**
     * Recreated in every onResume because an AsyncTask instance can be executed only once; onPause
     * cancels it and drops the reference.
     */
    private ImageDownloaderAsynkTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_details_layout_scroll);

        mCache = new BitmapsCache(CommonConstantsAndPaths.imagesPath);

        mArticleImageView = (ImageView) findViewById(R.id.ArticleDetailImage);
        mArticleImageView.setOnClickListener(this);

        mProgress = (ProgressBar) findViewById(R.id.ArticleDetailProgress);

        mArticleTextView = (TextView) findViewById(R.id.webview);

        // Without this bundle none of the views below are filled and mAdsView stays null, so the
        // ad calls in the lifecycle methods are skipped.
        Bundle bundle = getIntent().getBundleExtra("detailsBundle");

        if (bundle != null) {

            String html = bundle.getString("html");

            if (html != null) {

                // Strips img tags, since the image is shown separately above the text.
                html = html.replaceAll("<img[^>]*>", "");
                mArticleTextView.setText(Html.fromHtml(html));

            }
            image = bundle.getString("imageUrl");

            String title = bundle.getString("title");
            String date = bundle.getString("date");

            mVideoButton = (Button) findViewById(R.id.ArticleDetailSeeVideoButton);
            mVideoButton.setOnClickListener(this);

            // The button is visible only for a non-null, non-empty "video" string; onClick reads
            // the same key again from the intent.
            if (bundle.getString("video") != null && !bundle.getString("video").equals("")) {
                mVideoButton.setVisibility(View.VISIBLE);
            } else {
                mVideoButton.setVisibility(View.GONE);
            }

            TextView titleText = (TextView) findViewById(R.id.webviewTitle);

            if (title != null) {
                titleText.setText(title);
            }

            if (image != null) {

                savedImageName = image.toString();
                // Keeps everything after the first slash of the last "//", then turns slashes and
                // hyphens into underscores; for example, a URL whose part after the scheme is
                // host/a/b-c.jpg becomes _host_a_b_c.jpg. With no "//", lastIndexOf gives -1, so
                // the whole string is kept.
                savedImageName = savedImageName.substring(savedImageName.lastIndexOf("//") + 1);
                savedImageName = savedImageName.replace('/', '_');
                savedImageName = savedImageName.replace('-', '_');

            }

            titleView = (TextView) findViewById(R.id.ArticleDetailTitle);
            if (title != null) {
                titleView.setText(title);
            }

            int color = Color.rgb(85, 225, 196);
            titleView.setBackgroundColor(color);

            dateView = (TextView) findViewById(R.id.ArticleDetailsPubDate);

            if (date != null) {
                dateView.setText(date);
            }

            FrameLayout imageFrame = (FrameLayout) findViewById(R.id.ArticleDetailImageFrame);

            if (image != null && !image.equals("")) {

                // The frame gets the full display width and half the display height, or a quarter
                // on tablets; a display 1280 pixels tall gives 640 or 320 pixels.
                int newHeight = getWindowManager().getDefaultDisplay().getHeight();
                newHeight /= 2;

                int newWidth = getWindowManager().getDefaultDisplay().getWidth();

                Utils.displayLog("SIZE", "large = " + getResources().getConfiguration().screenLayout);

                if (Utils.isTabletDevice(getResources().getConfiguration())) {

                    Utils.displayLog("SIZE", "large");
                    newHeight /= 2;

                    FrameLayout.LayoutParams imageparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                    imageparams.leftMargin = 120;
                    imageparams.rightMargin = 120;

                    // After the margins are applied, both text sizes grow by 2 sp: getTextSize
                    // returns pixels, so dividing by scaledDensity converts back to sp first; 24
                    // pixels at a scaledDensity of 1.5 is 16 sp and becomes 18 sp.
                    mArticleImageView.setLayoutParams(imageparams);

                    //increase titre size
                    titleText.setTextSize(titleText.getTextSize() / getResources().getDisplayMetrics().scaledDensity + 2.0f);
                    //increase text size
                    mArticleTextView.setTextSize(mArticleTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity + 2.0f);

                }

                // The computed size goes on the frame; CENTER_CROP then makes the bitmap cover its
                // view and crops the overflow instead of leaving empty bands.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
                imageFrame.setLayoutParams(params);

                mArticleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            } else {

                // With no image URL the image and its spinner are both hidden and the frame shows
                // plain white.
                mArticleImageView.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);

                imageFrame.setBackgroundColor(Color.WHITE);

            }

            mAdsView = (AdsView) findViewById(R.id.ArticleDetailsAdsBanner);
        }

    }

    @Override
    protected void onResume() {

        task = new ImageDownloaderAsynkTask();
        task.execute(image);

        if (mAdsView != null) {

            mAdsView.loadAd(null, -1);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
    	// cancel(true) also interrupts the background thread; onPostExecute checks isCancelled, so
    	// a result that arrives late never touches the views.
    	task.cancel(true);
        task = null;
        
        if (mAdsView != null) {

            mAdsView.stopLoadingAd();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        mArticleImageView = null;

        Utils.displayLog("DETAIL", "onDestroy");

        if (mAdsView != null) {

            mAdsView.destroyAdView();
        }
        mAdsView = null;

        System.gc();

        super.onDestroy();
    }

    private class ImageDownloaderAsynkTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
        	
        	// The display size is read first and passed to loadBitmap as the target size of the
        	// fetched image.
        	Display display = getWindowManager().getDefaultDisplay();

            if (!isCancelled()) {

                // isCancelled is checked before each slow step, so a cancel from onPause skips the
                // download and the cache read, and the task returns null.
                if (!CommonMethods.hasBitmap(mCache, savedImageName) && !isCancelled()) {

                    CommonMethods.loadBitmap(mCache, savedImageName, urls[0], display.getWidth(), display.getHeight());
                }

                if (!isCancelled()) {
                    return CommonMethods.getBitmap(mCache, savedImageName);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {

            super.onPostExecute(bmp);

            // Besides cancellation, isFinishing stops a result from being applied to an activity
            // that is closing; a null bitmap leaves the progress bar showing.
            if (!isCancelled() && bmp != null && !isFinishing()) {
                mArticleImageView.setImageBitmap(bmp);
                mArticleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mProgress.setVisibility(View.GONE);
                mArticleImageView.setVisibility(View.VISIBLE);

            }
        }
    }


    public void onClick(View v) {

        switch (v.getId()) {

            // Passes the cache file name, not the URL; FullPictureActivity resolves it against the
            // same images directory that mCache was built with.
            case R.id.ArticleDetailImage:
                Intent intent = new Intent(this, FullPictureActivity.class);
                intent.putExtra("path", savedImageName);
                startActivity(intent);
                break;

            case R.id.ArticleDetailSeeVideoButton:

                // Check if connection is ok
                ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Activity.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();

                // A null active network and a disconnected one both show the same error dialog and
                // break out without starting the player.
                if (info == null) {

                    Utils.showOneButtonDialog(R.string.error, R.string.alert_no_network_upload_error, this, false);
                    break;
                }
                if (!info.isConnected()) {

                    Utils.showOneButtonDialog(R.string.error, R.string.alert_no_network_upload_error, this, false);
                    break;
                }

                Intent videoIntent = new Intent(this, VideoPlayerActivity.class);
                // The links are read again from the launching intent's bundle instead of from
                // fields; a missing "ad_video" entry is passed on as null.
                Bundle extras = getIntent().getBundleExtra("detailsBundle");
                String videoLink = extras.getString("video");
                // link to video
                videoIntent.putExtra("video_link", videoLink);
                // thumb path
                videoIntent.putExtra("video_thumb", CommonConstantsAndPaths.imagesPath + "/" + savedImageName);
                // ad link if any
                String adVideoLink = extras.getString("ad_video");
                videoIntent.putExtra("ad_video_link", adVideoLink);

                startActivity(videoIntent);

                break;

        }
    }
}
