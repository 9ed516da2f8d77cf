/*
 * Places ad views and a close button into the current activity's layout, and removes them when the
 * button is tapped. A Bundle or Map of extras is read by setExtraParams or setMapParams into
 * layout ids and position flags, and screen metrics are refreshed. The banner paths add a button
 * to a RelativeLayout, aligned to a corner of the ad view. The interstitial paths add a
 * full-screen image and a button to the first child of the activity's content view. Each close
 * listener removes those views and then notifies the MoPub listener. The helper also generates
 * view ids, converts dp to pixels, looks up ad dimensions and builds an MD5-based device id.
 */
package com.galrivio.mopub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MoPubEventHelper {
	/**
	 * Both values hold the display's scaledDensity once initScreenPixels has run, and they are 0
	 * before that.
	 */
	private float pScaleWidth = 0.0F, pScaleHeight = 0.0F;

	/**
	 * Screen size in pixels, taken from the default display by initScreenPixels; until then both
	 * are 0.
	 */
	private int pWidthPixels = 0, pHeightPixels = 0;

	/**
	 * initScreenPixels rescales this same instance, so callers holding the object from getMatrix
	 * see later updates.
	 */
	private Matrix pMatrix = new Matrix();

	// extras that must be present for a valid configuration
	private String[] pReqdParams = { "relative_layout_id", "relative_ads_view" };

	/**
	 * Replaced as a whole by setExtraParams, so getAllParams returns the caller's own Bundle from
	 * then on.
	 */
	private Bundle pAllParams = new Bundle();

	/**
	 * The first two are view ids that attachButton() looks up in the activity. A position flag
	 * above 0 selects top or left alignment, and 0 or a negative value selects bottom or right. A
	 * key missing from the extras leaves the earlier value in place.
	 */
	private int relative_layout_id = 0, relative_ads_view = 0, relative_pos_top = 0,
			relative_pos_left = 0;

	/**
	 * Scratch value shared by both unit-id getters; each call overwrites it, so it only reflects
	 * the most recent lookup.
	 */
	private String unitId = "";

	RelativeLayout pSimpleLayout;

	ViewGroup pViewGroup;

	View pSimpleView;

	RelativeLayout.LayoutParams pLayoutParams, pBtnCloseParam, pMarginParam;

	/**
	 * Each is subtracted from 30 dp, giving a 20 dp banner close button and a 25 dp interstitial
	 * close button.
	 */
	private final int BTN_BANNER_W = 10, BTN_BANNER_H = 10, BTN_INTERSTITIAL_W = 5, BTN_INTERSTITIAL_H = 5;

	FrameLayout.LayoutParams pLayoutParamsFrm, pBtnCloseParamFrm, pMarginParamFrm;

	Button pBtnClose;

	ImageView pImageView;

	Random pRand = new Random();

	/**
	 * Only hideCloseButton changes this, and nothing here sets it back to true. Later attach calls
	 * still build a button and set its listener but do not add it to the layout.
	 */
	private boolean showCloseBtn = true;

	private final String LOG_TAG = "MoPubEventHelper";

	private Activity pActivity;

	private Context pContext;

	/**
	 * The context must be an Activity, because it is cast to one. The root view is the first child
	 * of android.R.id.content, so the content view must already be set.
	 */
	public MoPubEventHelper(final Context ctx) {
		super();
		this.pContext = ctx;
		this.pActivity = (Activity) this.pContext;
		this.pViewGroup = (ViewGroup) ((ViewGroup) pActivity.findViewById(android.R.id.content)).getChildAt(0);
		// The first helper seeds the shared static counter at the root's id plus 1000 to 10000;
		// later helpers keep counting from there, so issued ids are never handed out again.
		// If the root has no id (-1), the first generated id falls between 999 and 9999.
		sNextGeneratedId.compareAndSet(1, this.pViewGroup.getId() + randInt(1000, 10000));
	}

	/**
	 * @return the pWidthPixels
	 */
	public int getWidthPixels() {
		return this.pWidthPixels;
	}

	/**
	 * @return the pHeightPixels
	 */
	public int getHeightPixels() {
		return this.pHeightPixels;
	}

	/**
	 * @return the pScaleWidth
	 */
	public float getScaleWidth() {
		return this.pScaleWidth;
	}

	/**
	 * @return the pScaleHeight
	 */
	public float getScaleHeight() {
		return this.pScaleHeight;
	}

	/**
	 * @return the pMatrix
	 */
	public Matrix getMatrix() {
		return this.pMatrix;
	}

	/**
	 * @return the Bundle pAllParams
	 */
	public Bundle getAllParams() {
		return this.pAllParams;
	}

	/**
	 * @return the Bundle pAllParams.get("unitId")
	 */
	public String getAllParamsUnitId() {
		// Resetting first makes a missing key or a null Bundle return an empty string. The cast
		// requires a String value under "unitId".
		this.unitId = "";
		if (this.pAllParams != null && this.pAllParams.containsKey("unitId")) {
			this.unitId = (String) this.pAllParams.get("unitId");
		}
		return this.unitId;
	}

	/**
	 * @return whether all required parameters are present in the Bundle
	 */
	public boolean isValidExtraParams(final Bundle customEventExtras) {
		// Counts how many of the required keys are present and succeeds only when every one is
		// found; a null Bundle gives false. Only the presence of a key is checked, not its value,
		// so a key mapped to null still counts.
		boolean ret = false;
		int valid = 0;
		if (customEventExtras != null) {
			for (String k : this.pReqdParams) {
				if (customEventExtras.containsKey(k)) {
					valid++;
				}
			}
			ret = valid == this.pReqdParams.length;
		}
		return ret;
	}

	/**
	 * @param b
	 *            the Bundle pAllParams to set
	 */
	public void setExtraParams(Bundle b) {
		// The Bundle must be non-null, since containsKey is called on it. initScreenPixels runs
		// last, so the metrics are current before any attach call.
		this.pAllParams = b;
		if (this.pAllParams.containsKey("relative_layout_id")) {
			this.relative_layout_id = this.pAllParams.getInt("relative_layout_id");
		}
		if (this.pAllParams.containsKey("relative_ads_view")) {
			this.relative_ads_view = this.pAllParams.getInt("relative_ads_view");
		}
		if (this.pAllParams.containsKey("relative_pos_top")) {
			this.relative_pos_top = this.pAllParams.getInt("relative_pos_top");
		}
		if (this.pAllParams.containsKey("relative_pos_left")) {
			this.relative_pos_left = this.pAllParams.getInt("relative_pos_left");
		}
		initScreenPixels();
	}

	// extras for the Interstitial from MAP
	private Map<String, Object> pMapParams;

	/**
	 * @return the pMapParams
	 */
	public Map<String, Object> getMapParams() {
		return this.pMapParams;
	}

	/**
	 * @return the Map pMapParams.get("unitId")
	 */
	public String getMapParamsUnitId() {
		this.unitId = "";
		if (this.pMapParams != null && this.pMapParams.containsKey("unitId")) {
			// Uses toString, so a value of any type works here, unlike the String cast in the
			// Bundle version.
			this.unitId = this.pMapParams.get("unitId").toString();
		}
		return this.unitId;
	}

	/**
	 * @param m
	 *            the pMapParams to set
	 */
	public void setMapParams(Map<String, Object> m) {
		this.pMapParams = m;
		if (this.pMapParams.containsKey("relative_layout_id")) {
			// Each value is cast to Integer and unboxed, so these keys must hold Integer objects.
			this.relative_layout_id = (Integer) this.pMapParams.get("relative_layout_id");
		}
		if (this.pMapParams.containsKey("relative_ads_view")) {
			this.relative_ads_view = (Integer) this.pMapParams.get("relative_ads_view");
		}
		if (this.pMapParams.containsKey("relative_pos_top")) {
			this.relative_pos_top = (Integer) this.pMapParams.get("relative_pos_top");
		}
		if (this.pMapParams.containsKey("relative_pos_left")) {
			this.relative_pos_left = (Integer) this.pMapParams.get("relative_pos_left");
		}
		initScreenPixels();
	}

	/**
	 * @return whether all required parameters are present in the Map
	 */
	public boolean isValidMapParams(final Map<String, Object> customEventExtras) {
		// Mirrors isValidExtraParams for a Map: each required key must be present, and a null Map
		// gives false.
		boolean ret = false;
		int valid = 0;
		if (customEventExtras != null) {
			for (String k : this.pReqdParams) {
				if (customEventExtras.containsKey(k)) {
					valid++;
				}
			}
			ret = valid == this.pReqdParams.length;
		}
		return ret;
	}

	/**
	 * @return the required parameter
	 */
	public String[] getReqParams() {
		return this.pReqdParams;
	}

	/*
	 * Returns a pseudo-random number between min and max, inclusive.
	 * 
	 * @param min Minimum value
	 * 
	 * @param max Maximum value. Must be greater than min.
	 * 
	 * @return Integer between min and max, inclusive.
	 * 
	 * @see java.util.Random#nextInt(int)
	 */
	public int randInt(int min, int max) {
		// nextInt(bound) returns 0 to bound-1. For example, randInt(1000, 10000) draws from
		// nextInt(9001), which gives 0 to 9000, and adding 1000 yields 1000 to 10000. If max is
		// less than min the bound is not positive and nextInt throws IllegalArgumentException.
		return this.pRand.nextInt((max - min) + 1) + min;
	}

	/*
	 * Converts density independent pixels to device specific pixels.
	 * 
	 * @param dp A value in dp unit
	 * 
	 * @return The equivalent value in px, rounded
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = this.pActivity.getResources().getDisplayMetrics();
		// For example, 20 dp at density 2.0 gives 40 px, and 25 dp at density 1.5 gives 37.5,
		// which rounds to 38.
		return Math.round(dp * (displayMetrics.density));
	}

	/**
	 * The button is square, 30 minus w dp wide and 30 minus h dp high; the banner constants give
	 * 20 dp per side.
	 */
	public Button getCloseButton(int w, int h) {
		Button btn = new Button(this.pContext);
		btn.setBackgroundResource(android.R.drawable.presence_offline);
		btn.setWidth(dpToPx(30 - w));
		btn.setHeight(dpToPx(30 - h));
		return btn;
	}

	public RelativeLayout.LayoutParams getCloseButtonLayout(int w, int h) {
		return new RelativeLayout.LayoutParams(dpToPx(30 - w), dpToPx(30 - h));
	}

	public FrameLayout.LayoutParams getCloseButtonLayoutUnity(int w, int h) {
		return new FrameLayout.LayoutParams(dpToPx(30 - w), dpToPx(30 - h));
	}

	/**
	 * Detaches the view from whatever parent it has. A null view, or a view with no parent, is
	 * left alone.
	 */
	public void freeUp(View v) {
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
	}

	/**
	 * scaledDensity is used for both axes, so the matrix applies uniform scaling.
	 */
	public void initScreenPixels() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.pActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.pScaleWidth = metrics.scaledDensity;
		this.pScaleHeight = metrics.scaledDensity;
		this.pWidthPixels = metrics.widthPixels;
		this.pHeightPixels = metrics.heightPixels;

		// setScale replaces the matrix's value, so repeated calls keep the screen scale.
		this.pMatrix.setScale(this.pScaleWidth, this.pScaleHeight);
		showMsg("Screen: W=" + this.pWidthPixels);
		showMsg("Screen: H=" + this.pHeightPixels);
	}

	private void showMsg(String msg) {
		SDKCfg.logMsg(LOG_TAG + "," + msg);
	}

	/**
	 * Generate a value suitable for use in {@link View#setId(int)}. This value
	 * will not collide with ID values generated at build time by aapt for R.id.
	 * 
	 * @return a generated ID value
	 */
	private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * This is a compare-and-set loop. If another thread moves the counter between get and
	 * compareAndSet, the loop retries with the new value. It returns the value it read and stores
	 * the next one. For example, reading 0x00FFFFFF returns that value and stores 1.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the
			// range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public int getUniqViewId() {
		return generateViewId();
	}

	/**
	 * The layout and ad view come from the ids read by setExtraParams or setMapParams, so one of
	 * those must run first. The listener is set even when the button was not added to the layout.
	 */
	public void attachMoPubButton(final CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
		showMsg("attachMoPubButton: Start!");
		attachButton();
		pBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMsg("OnClickListener: Closing now the Ads");
				// The views are removed before the listener is told the user left the application.
				detachButton();
				customEventBannerListener.onLeaveApplication();
			}
		});
		showMsg("attachMoPubButton: Good :-) :-)");
	}

	public void attachMoPubButtonInterstitial(ImageView imageView,
			final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
		// The image is stored in a field so that freeUpView and detachButtonInterstitial act on
		// this same view later.
		this.pImageView = imageView;
		showMsg("attachMoPubButtonInterstitial: Start!");
		attachButtonInterstitial();
		pBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMsg("OnClickListener: Closing now the Interstitial Ads");
				detachButtonInterstitial();
				customEventInterstitialListener.onInterstitialDismissed();
			}
		});
		showMsg("attachMoPubButtonInterstitial: Good :-) :-)");
	}

	public void attachMoPubButtonInterstitialUnity(ImageView imageView,
			final CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener) {
		this.pImageView = imageView;
		showMsg("attachMoPubButtonInterstitialUnity: Start!");
		attachButtonInterstitialUnity();
		pBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMsg("OnClickListener: Closing now the Interstitial Ads");
				detachButtonInterstitial();
				customEventInterstitialListener.onInterstitialDismissed();
			}
		});
		showMsg("attachMoPubButtonInterstitialUnity: Good :-) :-)");
	}

	/**
	 * Uses the given image and layout directly instead of looking them up by id, so no extras are
	 * needed for this path.
	 */
	public void attachMoPubButton(ImageView imageView, RelativeLayout relativelayout,
			final CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
		showMsg("attachMoPubButton2: Start!");
		attachButton(imageView, relativelayout);
		pBtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMsg("OnClickListener: Closing now the Ads");
				detachButton();
				customEventBannerListener.onLeaveApplication();
			}
		});
		showMsg("attachMoPubButton2: Good :-) :-)");
	}

	/**
	 * The image must already hold RelativeLayout.LayoutParams, because getButtonLayoutParams casts
	 * them to read the margins.
	 */
	private void attachButton(ImageView imageView, RelativeLayout relativelayout) {
		showMsg("attachButton: Start!");
		pSimpleLayout = relativelayout;
		pSimpleView = imageView;
		pBtnClose = getCloseButton(BTN_BANNER_W, BTN_BANNER_H);
		pBtnClose.setLayoutParams(getButtonLayoutParams(pSimpleView));
		if (showCloseBtn) {
			pSimpleLayout.addView(pBtnClose);
			showMsg("attachButton2: Added!");
		} else {
			showMsg("attachButton2: Ignored!");
		}
	}

	private void attachButton() {
		showMsg("attachButton: Start!");
		// Both ids must name views in the activity's current hierarchy, and the first must be a
		// RelativeLayout, because of the cast and the addView call below.
		pSimpleLayout = (RelativeLayout) this.pActivity.findViewById(this.relative_layout_id);
		pSimpleView = this.pActivity.findViewById(this.relative_ads_view);
		pBtnClose = getCloseButton(BTN_BANNER_W, BTN_BANNER_H);
		pBtnClose.setLayoutParams(getButtonLayoutParams(pSimpleView));
		if (showCloseBtn) {
			pSimpleLayout.addView(pBtnClose);
			showMsg("attachButton: Added!");
		} else {
			showMsg("attachButton: Ignored!");
		}
	}

	/**
	 * Removes the ad view and the button from the stored layout, then detaches them from any other
	 * parent.
	 */
	private void detachButton() {
		showMsg("detachButton: Start!");
		// detach and free up the button and image view

		pSimpleLayout.removeView(pSimpleView);
		pSimpleLayout.removeView(pBtnClose);
		// The host's other views stay; the freeUp calls below act only on views that had a
		// different parent.

		freeUp(pSimpleView);
		freeUp(pBtnClose);
	}

	private void attachButtonInterstitial() {
		showMsg("attachButtonInterstitial: Start!");
		// Refreshing the metrics here makes the full-screen image match the current screen size.
		initScreenPixels();
		// Removes any earlier copy of this image from the root, so it can be added again below.
		freeUpView();

		// The image gets RelativeLayout parameters, which getButtonLayoutParamsInterstitial casts
		// to read the margins.
		pLayoutParams = new RelativeLayout.LayoutParams(getWidthPixels(), getHeightPixels());

		pImageView.setAdjustViewBounds(true);
		pImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		pImageView.setLayoutParams(pLayoutParams);

		// View.NO_ID is -1, so a negative id means the image has none. The alignment rules below
		// need a real id to refer to.
		if (pImageView.getId() < 0) {
			pImageView.setId(getUniqViewId());
		}

		// The image is added before the button, so the button is the later child and is drawn over
		// the image.
		this.pViewGroup.addView(pImageView);

		// The button is built and its listener set even when showCloseBtn is false; it is just not
		// added to the root.
		pBtnClose = getCloseButton(BTN_INTERSTITIAL_W, BTN_INTERSTITIAL_H);
		pBtnClose.setLayoutParams(getButtonLayoutParamsInterstitial(pImageView));

		if (showCloseBtn) {
			this.pViewGroup.addView(pBtnClose);
			showMsg("attachButtonInterstitial: Added!");
		} else {
			showMsg("attachButtonInterstitial: Ignored!");
		}
	}

	private void attachButtonInterstitialUnity() {
		showMsg("attachButtonInterstitialUnity: Start!");

		// A failure is logged and thrown on, so the caller sets no listener on a missing or earlier
		// button.
		try {
			initScreenPixels();
			freeUpView();

			// This path uses FrameLayout parameters, and the button is positioned by gravity
			// instead of by alignment rules.
			pLayoutParamsFrm = new FrameLayout.LayoutParams(getWidthPixels(), getHeightPixels());

			pImageView.setAdjustViewBounds(true);
			pImageView.setScaleType(ImageView.ScaleType.FIT_XY);

			showMsg("attachButtonInterstitialUnity: setLayoutParams");
			pImageView.setLayoutParams(pLayoutParamsFrm);

			if (pImageView.getId() < 0) {
				pImageView.setId(getUniqViewId());
			}

			showMsg("attachButtonInterstitialUnity: addView");
			this.pViewGroup.addView(pImageView);

			pBtnClose = getCloseButton(BTN_INTERSTITIAL_W, BTN_INTERSTITIAL_H);
			showMsg("attachButtonInterstitialUnity: setLayoutParams,1");
			pBtnClose.setLayoutParams(getButtonLayoutParamsInterstitialUnity(pImageView));
			showMsg("attachButtonInterstitialUnity: setLayoutParams,2");

			if (showCloseBtn) {
				this.pViewGroup.addView(pBtnClose);
				showMsg("attachButtonInterstitialUnity: Added!");
			} else {
				showMsg("attachButtonInterstitialUnity: Ignored!");
			}
		} catch (Exception e) {
			showMsg("attachButtonInterstitialUnity: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Removes the image and button from the root, then detaches them from any other parent they
	 * ended up in.
	 */
	private void detachButtonInterstitial() {
		showMsg("detachButtonInterstitial: Start!");
		// detach and free up the button and image view

		this.pViewGroup.removeView(pImageView);
		this.pViewGroup.removeView(pBtnClose);

		freeUp(pImageView);
		freeUp(pBtnClose);
	}

	/**
	 * Hides the current button, if there is one, and stops later attach calls from adding new
	 * buttons.
	 */
	public void hideCloseButton() {
		if (pBtnClose != null) {
			pBtnClose.setVisibility(View.GONE);
		}
		this.showCloseBtn = false;
	}

	private RelativeLayout.LayoutParams getButtonLayoutParams(View pSimpleView) {
		pBtnCloseParam = getCloseButtonLayout(BTN_BANNER_W, BTN_BANNER_H);
		// The ad view must sit in a RelativeLayout. Copying its margins gives the button the same
		// inset as the ad.
		pMarginParam = (RelativeLayout.LayoutParams) pSimpleView.getLayoutParams();

		pBtnCloseParam.setMargins(pMarginParam.leftMargin, pMarginParam.topMargin, pMarginParam.rightMargin,
				pMarginParam.bottomMargin);

		showMsg("getButtonLayoutParams: pos : " + ((this.relative_pos_top > 0) ? "top" : "bottom"));
		showMsg("getButtonLayoutParams: pos : " + ((this.relative_pos_left > 0) ? "left" : "right"));

		// Example: with relative_pos_top 0 and relative_pos_left 1, the button gets ALIGN_BOTTOM
		// and ALIGN_LEFT on the ad view's id, which places it in the ad's bottom-left corner.
		pBtnCloseParam.addRule(((this.relative_pos_top > 0) ? RelativeLayout.ALIGN_TOP : RelativeLayout.ALIGN_BOTTOM),
				pSimpleView.getId());
		pBtnCloseParam.addRule((this.relative_pos_left > 0) ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT,
				pSimpleView.getId());
		showMsg("getButtonLayoutParams: view-id :" + pSimpleView.getId());

		return pBtnCloseParam;
	}

	private RelativeLayout.LayoutParams getButtonLayoutParamsInterstitial(ImageView pImageView) {
		// Same as the banner version, but with the smaller interstitial insets, applied against
		// the full-screen image set up in attachButtonInterstitial.
		pBtnCloseParam = getCloseButtonLayout(BTN_INTERSTITIAL_W, BTN_INTERSTITIAL_H);
		pMarginParam = (RelativeLayout.LayoutParams) pImageView.getLayoutParams();

		pBtnCloseParam.setMargins(pMarginParam.leftMargin, pMarginParam.topMargin, pMarginParam.rightMargin,
				pMarginParam.bottomMargin);

		showMsg("getButtonLayoutParamsInterstitial: pos : " + ((this.relative_pos_top > 0) ? "top" : "bottom"));
		showMsg("getButtonLayoutParamsInterstitial: pos : " + ((this.relative_pos_left > 0) ? "left" : "right"));

		pBtnCloseParam.addRule(((this.relative_pos_top > 0) ? RelativeLayout.ALIGN_TOP : RelativeLayout.ALIGN_BOTTOM),
				pImageView.getId());
		pBtnCloseParam.addRule((this.relative_pos_left > 0) ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT,
				pImageView.getId());

		showMsg("getButtonLayoutParamsInterstitial: view-id :" + pImageView.getId());

		return pBtnCloseParam;
	}

	private FrameLayout.LayoutParams getButtonLayoutParamsInterstitialUnity(ImageView pImageView) {
		pBtnCloseParamFrm = getCloseButtonLayoutUnity(BTN_INTERSTITIAL_W, BTN_INTERSTITIAL_H);
		showMsg("getButtonLayoutParamsInterstitialUnity: ...." + pImageView.getId());
		// This is a fresh parameter object, so every margin copied below is 0. The position flags
		// are only logged, and the placement is the fixed gravity set below.
		pMarginParamFrm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		pBtnCloseParamFrm.setMargins(pMarginParamFrm.leftMargin, pMarginParamFrm.topMargin, pMarginParamFrm.rightMargin,
				pMarginParamFrm.bottomMargin);

		showMsg("getButtonLayoutParamsInterstitialUnity: pos : " + ((this.relative_pos_top > 0) ? "top" : "bottom"));
		showMsg("getButtonLayoutParamsInterstitialUnity: pos : " + ((this.relative_pos_left > 0) ? "left" : "right"));

		// The button always sits in the top-left corner of the root frame, whatever the position
		// extras say.
		pBtnCloseParamFrm.gravity = Gravity.TOP | Gravity.LEFT;

		showMsg("getButtonLayoutParamsInterstitialUnity: view-id :" + pImageView.getId());

		return pBtnCloseParamFrm;
	}

	/**
	 * Any exception from removeView is logged instead of thrown, so attaching continues even when
	 * the image was never added.
	 */
	private void freeUpView() {
		try {
			this.pViewGroup.removeView(pImageView);
		} catch (Exception e) {
			showMsg("ERROR: removeView: " + e.getMessage());
		}
	}

	public Dimension getDimension(String dimens) {
		showMsg("getDimension: " + dimens);
		// Matches the exact name only. A null value or any unknown name falls through to
		// dim320x50, the same result as passing "dim320x50" itself.
		return ("dim970x550".equals(dimens)) ? Dimension.dim970x550 : ("dim970x250".equals(dimens)) ? Dimension.dim970x250
				: ("dim970x90".equals(dimens)) ? Dimension.dim970x90 : ("dim970x66".equals(dimens)) ? Dimension.dim970x66
						: ("dim728x90".equals(dimens)) ? Dimension.dim728x90 : ("dim468x60".equals(dimens)) ? Dimension.dim468x60
								: ("dim400x480".equals(dimens)) ? Dimension.dim400x480 : ("dim320x50".equals(dimens)) ? Dimension.dim320x50
										: ("dim320x80".equals(dimens)) ? Dimension.dim320x80 : ("dim320x100".equals(dimens)) ? Dimension.dim320x100
												: ("dim300x1050".equals(dimens)) ? Dimension.dim300x1050 : ("dim300x600"
														.equals(dimens)) ? Dimension.dim300x600 : ("dim300x250"
														.equals(dimens)) ? Dimension.dim300x250 : ("dim300x50"
														.equals(dimens)) ? Dimension.dim300x50 : Dimension.dim320x50;
	}

	/**
	 * ORing each byte with 0x100 forces three hex digits, and substring(1,3) keeps the last two.
	 * For example, 0x0A becomes "10a" and then "0a", so the result is always 32 lowercase hex
	 * characters. If MD5 is unavailable the result is an empty string. The bytes come from the
	 * platform default charset.
	 */
	public String MD5(String text) {
		String s = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			s = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return s;
	}

	public String getDeviceID() {
		// The ANDROID_ID is hashed with MD5 and uppercased, so the id is 32 uppercase hex
		// characters, and it is also written to the log.
		String android_id = Settings.Secure.getString(this.pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId = MD5(android_id).toUpperCase();
		showMsg("getDeviceID: " + deviceId);
		return deviceId;
	}
}
