package com.galrivio.publisher_sdk.Ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivio.publisher_sdk.Configs.ConfigInterface;
import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.SDKCfg;

/**
 * Image ad: the answer's first creative is shown in an ImageView that takes the ad view's place in
 * the parent RelativeLayout.
 */
public abstract class AbstractImageAOC extends AbstractAdAOC {

    protected ImageView imageView;

    public AbstractImageAOC(Context context) {
        super(context);
    }

    public AbstractImageAOC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractImageAOC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the ad may use JavaScript; without it only image and plain text ads are asked for.
     */
    public abstract AbstractImageAOC setJs(boolean js);

    /**
     * Requests the ad and loads its first creative into the given ImageView.
     */
    public abstract void moPubFactory(ImageView imageView);

    /**
     * The ImageView has the ad's size, never under WIDTH_MIN x HEIGHT_MIN, or fills the parent
     * for FULL_SCREEN; the close button is drawn above it.
     */
    @Override
    protected void display(boolean mainThread) {
        if (getId() == NO_ID)
            setId(SDKCfg.generateViewId());
        RelativeLayout.LayoutParams params;
        if (send.getDimension() == Dimension.FULL_SCREEN) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new RelativeLayout.LayoutParams(Math.max(send.getWidth(), ConfigInterface.WIDTH_MIN),
                    Math.max(send.getHeight(), ConfigInterface.HEIGHT_MIN));
            params.addRule(RelativeLayout.ALIGN_TOP, getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, getId());
        }
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(backgroundColor);
        imageView.setLayoutParams(params);

        RelativeLayout parent = (RelativeLayout) getParent();
        parent.addView(imageView);
        if (button != null) {
            remove(button);
            parent.addView(button);
        }

        displayAd = true;
        moPubFactory(imageView);
        if (rotate > 0)
            rotation();
    }

    /**
     * Every rotate seconds, ROTATE_MIN at the least, a new ad replaces the shown one.
     */
    @Override
    protected void rotation() {
        final long period = Math.max(rotate, ConfigInterface.ROTATE_MIN) * 1000L;
        handlerRotation.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (displayAd) {
                    moPubFactory(imageView);
                    handlerRotation.postDelayed(this, period);
                }
            }
        }, period);
    }

    @Override
    protected void timeout() {
        countdownIsLaunched = true;
        handlerTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAdvertising(true);
            }
        }, timeout * 1000L);
    }

    @Override
    protected void removeAll() {
        remove(imageView);
        remove(button);
    }

    @Override
    public void destroy() {
        stopAdvertising(true);
    }
}
