/*
 * Shows one image full screen with an optional caption, both taken from intent extras, and lets
 * the user save it as a PNG. onCreate normalizes the URL, compresses local files into a temporary
 * copy, and starts an asynchronous load. The callback onLoaded then swaps the layout for a
 * SandboxView sized to the display, or closes the screen if no bitmap arrived. The save button
 * reads the bitmap back from the UrlImageViewHelper cache, so saving only works once the load has
 * cached it. When a temporary compressed copy was made, onDestroy deletes it.
 */
package com.valrotec.arghon;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import bornander.SandboxView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import utility.General;
import utility.Request;

public class LargeImageActivity extends ArghonBaseActivity implements UrlImageViewCallback {
    public static int IMAGE_VIEWER_CLOSE = 1;
    public static String IMAGE_URL = "imageUrl";
    public static String IMAGE_CAPTION = "imageCaption";

    String imageUrl;
    String imageCaption;

    /**
     * Set only when onCreate made a compressed copy of a local file; it tells onDestroy that
     * imageUrl names a file this screen created and must remove.
     */
    Boolean deleteBitmap = false;

    @Override
    public void onDestroy() {
        super.onDestroy();


        try {
            if (deleteBitmap) {
                imageUrl = imageUrl.replace("file://", "");
                File file = new File(imageUrl);
                file.delete();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and setFeatureInt
        // below applies the title layout only after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_imageview);

        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE,
                R.layout.image_viewer_window_title);
        TextView lblButton = (TextView) findViewById(R.id.textSave);
        TextView btnClose = (TextView) findViewById(R.id.textClose);
        TextView imgcaption = (TextView) findViewById(R.id.txtimageCaption);

        findViewById(R.id.btnCloseButton).setVisibility(
                View.VISIBLE);

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lblButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                checkPermission(permission.ACCESS_STORAGE);
                // Nothing is saved if the image is not yet in the helper's cache, for example
                // while the load is still running.
                Bitmap bm = UrlImageViewHelper.getCachedBitmap(imageUrl);

                if (bm != null) {
                    SaveIamge(bm);
                }
            }
        });

        imageUrl = getIntent().getStringExtra(IMAGE_URL);
        imageCaption = getIntent().getStringExtra(IMAGE_CAPTION);
        // Without a URL there is nothing to show, so the screen closes at once.
        if (imageUrl == null) {
            finish();
        } else {
            // These servers are reached over plain http
            imageUrl = imageUrl.replace("https://10.10", "http://10.10");
            imageUrl = imageUrl.replace("https://203.0.113", "http://203.0.113");

            // Links containing the query ?t=m&i= get an extra s=1 parameter, so ...?t=m&i=7
            // becomes ...?t=m&i=7&s=1.
            if (imageUrl.indexOf("?t=m&i=") != -1) {
                imageUrl = imageUrl + "&s=1";

            }

            // Any URL containing file: is treated as local. The prefix is removed,
            // Request.createCompressedBitmap writes a compressed copy and returns its path, and
            // the URL is rebuilt to point at that copy.
            if (imageUrl.indexOf("file:") != -1) {
                imageUrl = imageUrl.replace("file://", "");
                imageUrl = "file://" + Request.createCompressedBitmap(imageUrl, -1);

                deleteBitmap = true;
            }

            // Loading is asynchronous; the result arrives in onLoaded because this activity is
            // passed as the callback.
            UrlImageViewHelper.loadUrlDrawable(this, imageUrl, 86400000L, this);

            // Captions over 100 characters are cut before the first period, wherever it falls, or
            // else to 100 characters. For example, a 150-character caption whose first period is
            // at index 40 keeps 40 characters.
            if (imageCaption != null && imageCaption.length() > 100) {
                int i = imageCaption.indexOf(".");

                if (i != -1) {
                    imageCaption = imageCaption.substring(0, i);
                } else {
                    imageCaption = imageCaption.substring(0, 100);
                }
            }

            if (imageCaption != null && imgcaption != null) {
                imgcaption.setText(General.cleanupTextForSpeach(imageCaption));
            }
        }
    }

    public void btnClose_click(View v) {
        finish();
    }


    /**
     * Replaces the whole layout, caption and buttons included, with a SandboxView built from the
     * bitmap and the display's width and height; a null bitmap closes the screen.
     */
    @Override
    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {

        Rect r = new Rect(0, 0, 0, 0);
        this.getWindowManager().getDefaultDisplay().getRectSize(r);

        if (loadedBitmap != null) {
            View b = new SandboxView(this, loadedBitmap, r.width(), r.height());
            setContentView(b);
        } else {
            finish();
        }

    }

    /**
     * Writes the bitmap as Image-N.png, with N random from 0 to 9999, in an arghon_images folder
     * under external storage that is created if missing; an existing file of that name is deleted
     * first. The toast appears only if compression and flush succeed, errors are only logged, and
     * the stream is closed in every case.
     */
    private void SaveIamge(Bitmap finalBitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/arghon_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".png";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            ShowToastMessage(R.string.savedimagepath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
