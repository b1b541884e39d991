/*
 * Shows one image full screen. The "path" extra is a file name resolved inside the images
 * directory, decoded and set on a title-less ImageView that becomes the whole content.
 */
package it.evletec.android.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

import calnetix.CommonConstantsAndPaths;

public class FullPictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView iv = new ImageView(this);
        iv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        String path = getIntent().getStringExtra("path");
        File imageFile = new File(CommonConstantsAndPaths.imagesPath, path);
        Bitmap picture;

        // If the file is absent the view stays empty; nothing is downloaded here.
        if (imageFile.exists()) {
            picture = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            iv.setImageBitmap(picture);
        }

        setContentView(iv);
    }

    @Override
    protected void onPause() {

        System.gc();
        super.onPause();
    }
}
