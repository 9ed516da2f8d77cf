/*
 * Shows an image banner ad inside this view, configured through chained setters before display is
 * called. Each setter either stores a display option on the view or forwards request data to the
 * send object built in the constructors. The adMobFactory and moPubFactory paths run a Request,
 * wait for it, then run an AsyncTask that downloads the first image named in the receive list. The
 * task puts it into the given ImageView, optionally rescaled through the matrix and pixel fields
 * set by setMatrix and setPixels, and wires a click that opens the ad target. If no usable image
 * or entry is found, the task clears the ad and reports NO_INVENTORY.
 */
package com.galrivio.publisher_sdk.Ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ConfigInterface;
import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.StatusBar;
import com.galrivio.publisher_sdk.Json.JsonReceiveImage;
import com.galrivio.publisher_sdk.Json.JsonSendImage;

import java.io.InputStream;
import java.net.URL;

/**
 * Art Of Click Banner
 */
public class BannerAOC extends AbstractImageAOC
{
    /**
     * The context is cast to Activity outside edit mode, so it must be an Activity or construction
     * throws ClassCastException.
     */
    public BannerAOC(Context context)
    {
        super(context);
        receive = new JsonReceiveImage();
        // In edit mode (layout preview) no send object is built, so the send-based setters must
        // not be called there.
        if (!isInEditMode())
            send = new JsonSendImage((Activity) context);
    }

    public BannerAOC(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        receive = new JsonReceiveImage();
        if (!isInEditMode())
            send = new JsonSendImage((Activity) context);
    }

    public BannerAOC(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        receive = new JsonReceiveImage();
        if (!isInEditMode())
            send = new JsonSendImage((Activity) context);
    }

    /**
     * Stores the color on the view and returns this so configuration calls can be chained.
     */
    @Override
    @Keep
    public BannerAOC setBackground(@ColorInt int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
        return this;
    }

    @Override
    @Keep
    public BannerAOC setTimeout(int timeout)
    {
        this.timeout = timeout;
        return this;
    }

    @Override
    @Keep
    public BannerAOC setRotate(int rotate)
    {
        this.rotate = rotate;
        return this;
    }

    @Override
    @Keep
    public BannerAOC setStatusBar(StatusBar statusBar)
    {
        this.statusBar = statusBar;
        return this;
    }

    /**
     * A null dimension leaves the send object unchanged; otherwise the size is forwarded and
     * interstitial is 1 only for FULL_SCREEN, 0 for any other value.
     */
    @Keep
    public BannerAOC setDimension(final Dimension dimension)
    {
        if (dimension != null)
        {
            send.setSize(dimension, 1);

            if (dimension == Dimension.FULL_SCREEN)
                send.setInterstitial(1);
            else
                send.setInterstitial(0);
        }
        return this;
    }

    /**
     * The value is passed unchanged to setYearOfBirth.
     */
    @Override
    @Keep
    public BannerAOC setYearOld(final int yearOld)
    {
        send.setYearOfBirth(yearOld);

        return this;
    }

    @Override
    @Keep
    public BannerAOC setGender(final String gender)
    {
        send.setGender(gender);

        return this;
    }

    @Override
    @Keep
    public BannerAOC setUnitId(final String unitId)
    {
        send.setUnitId(unitId);

        return this;
    }

    @Override
    @Keep
    public BannerAOC setMainId(final String mainId)
    {
        send.setMainId(mainId);

        return this;
    }

    @Override
    @Keep
    public BannerAOC setAppId(final String appId)
    {
        send.setAppId(appId);

        return this;
    }

    @Override
    @Keep
    public BannerAOC setJs(final boolean js)
    {
        send.setJs(js);

        return this;
    }

    @Override
    public BannerAOC setAdListener(AdvertisingListener advertisingListener)
    {
        this.advertisingListener = advertisingListener;
        return this;
    }

    /**
     * The four setButton overloads only delegate to the matching setAbstractButton and return this
     * for chaining.
     */
    @Override
    @Keep
    public BannerAOC setButton()
    {
        setAbstractButton();
        return this;
    }

    @Override
    @Keep
    public BannerAOC setButton(boolean isTop, boolean isLeft)
    {
        setAbstractButton(isTop, isLeft);
        return this;
    }

    @Override
    @Keep
    public BannerAOC setButton(final int width, final int height)
    {
        setAbstractButton(width, height);
        return this;
    }

    @Override
    @Keep
    public BannerAOC setButton(boolean isTop, boolean isLeft, final int width, final int height)
    {
        setAbstractButton(isTop, isLeft, width, height);
        return this;
    }

    /**
     * Only the first call does anything, because firstDisplay is cleared before any check, so a
     * failed full-screen check is not retried by calling again.
     */
    @Override
    @Keep
    public void display()
    {
        if (firstDisplay)
        {
            firstDisplay = false;
            if (send.getDimension() == Dimension.FULL_SCREEN)
            {
                // A full-screen ad needs a way to close, either a timeout of at least TIMEOUT_MIN
                // or a button, so timeout below the minimum with no button fails with
                // INVALID_PARAMETERS.
                if (timeout < ConfigInterface.TIMEOUT_MIN && button == null)
                {
                    callbackFail(ErrorCode.INVALID_PARAMETERS);
                    error("FULL_SCREEN : Valid timeout and/or button needed !");
                }
                else
                    display(true);
            }
            else
                display(true);
        }
    }

    /**
     * Builder Banner
     */

    public void moPubFactory(ImageView imageView)
    {
        // Either failed check reports NETWORK_ERROR and starts no task.
        if (checkUrlServer() && checkConnection())
        {
            try
            {
                // get() blocks this thread until the request's background step finishes, so
                // receive is filled before the image load reads it.
                new Request(true).execute().get();

                try
                {
                    // Any exception from the load task, including an interrupted or failed get(),
                    // is reported as SERVER_ERROR without the "Bad request" log.
                    new LoadBannerMoPub(imageView).execute().get();
                }
                catch (Exception e)
                {
                    callbackFail(ErrorCode.SERVER_ERROR);
                }
            }
            catch (Exception e)
            {
                error("Bad request !");
                callbackFail(ErrorCode.SERVER_ERROR);
            }

        }
        else
            callbackFail(ErrorCode.NETWORK_ERROR);
    }

    /**
     * Loads the first listed ad image off the main thread and then binds it to the ImageView in
     * onPostExecute.
     */
    private class LoadBannerMoPub extends AsyncTask<Void, Void, Void>
    {
        private final ImageView imageView;

        /**
         * Stays null when the list is empty, the URL is bad or decoding fails, which onPostExecute
         * treats as no inventory.
         */
        private Bitmap bitmap;

        private LoadBannerMoPub(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // url remains null for an empty list, which skips the download.
            URL url = null;
            try
            {
                if (isValidPositionListJson())
                {
                    url = new URL(receive.getListJson().get(0).getUrlResponse());
                }
                if (url != null)
                    try (InputStream inputStream = (InputStream) url.getContent()) {
                        // decodeStream returns null for data that is not a decodable image,
                        // leaving bitmap null.
                        bitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                    }
            }
            catch (Exception e)
            {
                //Nothing
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg)
        {
            // Rescaling happens only when a matrix has been set and heightPixels is positive; the
            // target width is widthPixels and the height stays the bitmap's own.
            if (bitmap != null)
            {
                if(theMatrix != null && heightPixels > 0) {
                imageView.setImageBitmap(getResizedBitmap(bitmap, widthPixels, bitmap.getHeight()));
                } else
                imageView.setImageBitmap(bitmap);
                // The list is checked again because the image is shown first and the entry is
                // still needed for the target and the callbacks.
                if (isValidPositionListJson())
                {
                    final String target = receive.getListJson().get(0).getTarget();
                    // A null or empty target leaves the image without a click handler, but load
                    // and display are still reported.
                    if (target != null && !target.equals(""))
                    {
                        imageView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The click is reported before the browsable VIEW intent is
                                // started with the target URI.
                                callbackClick();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                if (isValidPositionListJson())
                                    intent.setData(Uri.parse(target));
                                getContext().startActivity(intent);
                            }
                        });
                    }
                    // Load and display callbacks fire only after the image is set, and only when
                    // an entry exists.
                    callbackLoad();
                    callbackDisplay();
                }
                else
                    stopAdvertising();
            }
            else
                stopAdvertising();
        }

        /**
         * Clears the display flag and all views before notifying the listener of NO_INVENTORY.
         */
        private void stopAdvertising()
        {
            warning("Stop Art of Click advertising");

            // remove flag display ad
            displayAd = false;

            // Remove all views
            removeAll();

            // Call listener
            callbackFail(ErrorCode.NO_INVENTORY);
        }

        /**
         * True when the receive list has at least one entry; only index 0 is ever used.
         */
        private boolean isValidPositionListJson()
        {
            return receive.getListJson().size() > 0;
        }
    }

    /**
     * Same flow as moPubFactory with the AdMob load task: blocking request, then blocking image
     * load, with SERVER_ERROR or NETWORK_ERROR on failure.
     */
    public void adMobFactory(ImageView imageView)
    {
        if (checkUrlServer() && checkConnection())
        {
            try
            {
                new Request(true).execute().get();

                try
                {
                    new LoadBannerAdMob(imageView).execute().get();
                }
                catch (Exception e)
                {
                    callbackFail(ErrorCode.SERVER_ERROR);
                }
            }

            catch (Exception e)
            {
                error("Bad request !");
                callbackFail(ErrorCode.SERVER_ERROR);
            }

        }

        else

            callbackFail(ErrorCode.NETWORK_ERROR);
    }

    /**
     * Same download, rescale, click and failure handling as LoadBannerMoPub.
     */
    private class LoadBannerAdMob extends AsyncTask<Void, Void, Void>
    {
        private final ImageView imageView;

        private Bitmap bitmap;

        LoadBannerAdMob(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            URL url = null;
            try
            {
                if (isValidPositionListJson())
                {
                    url = new URL(receive.getListJson().get(0).getUrlResponse());
                }
                // A null url (empty list) skips the download, so bitmap stays null and
                // onPostExecute stops the ad.
                if (url != null)
                    try (InputStream inputStream = (InputStream) url.getContent()) {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                    }
            }
            catch (Exception e)
            {
                //Nothing
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg)
        {
            if (bitmap != null)
            {
                // As in the MoPub task, rescaling needs both a set matrix and a positive
                // heightPixels.
                if(theMatrix != null && heightPixels > 0) {
                    imageView.setImageBitmap(getResizedBitmap(bitmap, widthPixels, bitmap.getHeight()));
                } else
                imageView.setImageBitmap(bitmap);
                if (isValidPositionListJson())
                {
                    final String target = receive.getListJson().get(0).getTarget();
                    if (target != null && !target.equals(""))
                    {
                        imageView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                callbackClick();
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                if (isValidPositionListJson())
                                    intent.setData(Uri.parse(target));
                                getContext().startActivity(intent);
                            }
                        });
                    }
                    callbackLoad();
                    callbackDisplay();
                }
                else
                    stopAdvertising();
            }
            else
                stopAdvertising();
        }

        /**
         * Clears the display flag and views, then reports NO_INVENTORY to the listener.
         */
        private void stopAdvertising()
        {
            warning("Stop Art of Click advertising");

            // remove flag display ad
            displayAd = false;

            // Remove all views
            removeAll();

            // Call listener
            callbackFail(ErrorCode.NO_INVENTORY);
        }

        private boolean isValidPositionListJson()
        {
            return receive.getListJson().size() > 0;
        }
    }
    /**
     * Optional transform used by getResizedBitmap in place of its computed scale; also acts as the
     * switch that enables rescaling in the load tasks.
     */
    private Matrix theMatrix = null;
    /**
     * Width target for rescaling; heightPixels is only checked to be positive before rescaling.
     */
    private int widthPixels = 0;
    private int heightPixels = 0;
    /**
     * Stores the matrix for later loads; passing null turns rescaling off.
     */
    public BannerAOC setMatrix(Matrix matrix)
    {
        theMatrix = matrix;
        return this;
    }
    /**
     * Values are stored as given with no range check; they take effect on the next image load.
     */
    public BannerAOC setPixels(int w, int h)
    {
        widthPixels = w;
        heightPixels = h;
        return this;
    }


    /**
     * Builds a new bitmap from the whole source through theMatrix if set, otherwise through a
     * scale of newWidth/width by newHeight/height.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
    int width = bm.getWidth();
    int height = bm.getHeight();
    // Example: a 320 x 50 source with newWidth 640 and newHeight 50 gives scales 2.0 and 1.0, so
    // the fallback result is 640 x 50.
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;
    // CREATE A MATRIX FOR THE MANIPULATION
    Matrix matrix = new Matrix();
    // RESIZE THE BIT MAP
    matrix.postScale(scaleWidth, scaleHeight);
    // RECREATE THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, theMatrix != null ? theMatrix : matrix, false);

    // The source bitmap is recycled here unless createBitmap returned it unchanged (identity
    // matrix), so callers must use only the returned bitmap afterwards.
    if (resizedBitmap != bm)
        bm.recycle();
    // Logs source and result sizes at warning level so both can be compared.
    warning("getResizedBitmap: " + width + " x " + height);
    warning("getResizedBitmap: " + resizedBitmap.getWidth() + " x " + resizedBitmap.getHeight());
    return resizedBitmap;
}

}
