/*
 * Adapts a BannerAOC ad to MoPub's custom-banner contract. loadBanner reads the unit id and size
 * from the extras and fills in default layout ids when the helper finds the extras incomplete. It
 * then posts doRequestBanner to the main looper. doRequestBanner configures the BannerAOC and
 * starts it with an image view. It turns the SDK's listener callbacks into MoPub listener calls,
 * each posted to the same main-thread handler. onInvalidate clears the MoPub listener, so
 * callbacks that run after it reach no one.
 */
package com.galrivio.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivio.publisher_sdk.Ads.BannerAOC;
import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class MoPubEventBanner extends CustomEventBanner {
    String LOG_TAG = "MoPubEventBanner";
    private Activity activity;
    private Context context;
    private BannerAOC bannerAOC;
    private ImageView imageView;
    private RelativeLayout relativelayout;
    private RelativeLayout.LayoutParams layoutparams;
    private RelativeLayout.LayoutParams layoutparamsImg;
    /**
     * Size defaults are 320 by 50. The width and height keys in localExtras override them, and
     * those values must be boxed Integers because the cast unboxes them.
     */
    private int ad_height=50,ad_width=320;
    private CustomEventBanner.CustomEventBannerListener mCustomEventBannerListener;
    private MoPubEventHelper customUtils;
    /**
     * Created in loadBanner on the context's main looper. Every MoPub callback and the banner
     * request itself go through it, so loadBanner must run before any event method.
     */
    private Handler mainHandler;
    /**
     * True only when loadBanner had to supply default view and layout ids. onAdDisplayed uses it
     * to choose how the MoPub button is attached.
     */
    private boolean  noLayoutAndViewIDs=false;




    @Override
    protected void loadBanner(final Context context, final CustomEventBanner.CustomEventBannerListener customEventBannerListener,final Map<String, Object> localExtras, Map<String, String> serverExtras) {
              imageView=new ImageView(context);
              bannerAOC=new BannerAOC(context);
              // The cast throws ClassCastException if MoPub passes a non-Activity context.
              activity=((Activity)context);
              this.context= context;
              mCustomEventBannerListener=customEventBannerListener;
              customUtils = new MoPubEventHelper(context);
              relativelayout=new RelativeLayout(context);
              layoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              layoutparamsImg= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              relativelayout.setLayoutParams(layoutparams);
              relativelayout.setId(SDKCfg.generateViewId());
              noLayoutAndViewIDs=false;
              // Posting to this handler puts the listener calls on the UI thread even if the SDK
              // calls back from elsewhere.
              mainHandler = new Handler(context.getMainLooper()); //By default use main looper


              // set map params
              customUtils.setMapParams(localExtras);
              showMsg("loadBanner: dev-pixels:W = "+customUtils.getWidthPixels());
              showMsg("loadBanner: dev-pixels:H = "+customUtils.getHeightPixels());


              if(serverExtras != null){showMsg("loadBanner: serverExtras=> okay!"+serverExtras.toString());}
              else { showMsg("loadBanner: serverExtras=> Empty!");}

              if(localExtras != null) {showMsg("loadBanner: localExtras=> okay!" + localExtras.toString()); }
              else { showMsg("loadBanner: localExtras=> Empty!"); }

              // the server-side unit id takes precedence over a local one
              String unitIdStr="";
                     // serverExtras values are already Strings. Local values are turned into
                     // Strings with toString, so a non-String local id still works.
                     if (serverExtras.containsKey("unitId")) unitIdStr= serverExtras.get("unitId");
              else { if (localExtras.containsKey("unitId")) unitIdStr = localExtras.get("unitId").toString(); }
              if (localExtras.containsKey("com_mopub_ad_width")) ad_width= (int) localExtras.get("com_mopub_ad_width");
              if (localExtras.containsKey("com_mopub_ad_height")) ad_height= (int) localExtras.get("com_mopub_ad_height");




              showMsg("loadBanner: unitId: "+unitIdStr);

              // An empty id, whether neither map had one or the value was empty, ends the load at
              // once with SERVER_ERROR.
              if(!unitIdStr.equals("")){

                    // When the helper rejects the extras, any missing ids and positions are
                    // written back into localExtras. This is how the generated view and layout ids
                    // reach later calls that read the map.
                    if(!customUtils.isValidMapParams(localExtras)) {

                         // (per creative Id)
                         if (!localExtras.containsKey("relative_view_id")) {
                             // Logs the image view id before one is generated, then again after
                             // the new id is set.
                             showMsg("loadBanner: relative_view_id: "+imageView.getId());
                             imageView.setId(SDKCfg.generateViewId());
                             localExtras.put("relative_view_id",imageView.getId());
                             showMsg("loadBanner: relative_view_id: "+imageView.getId());
                         }


                         // (per ui layout Id)
                         if (!localExtras.containsKey("relative_layout_id")) {
                             int rLID=relativelayout.getId();
                             localExtras.put("relative_layout_id",rLID );
                             showMsg("loadBanner: relative_layout_id: "+rLID);
                         }


                         //(def)
                         if (!localExtras.containsKey("relative_pos_top")) { localExtras.put("relative_pos_top", 1); }

                         // (def)
                         if (!localExtras.containsKey("relative_pos_left")){ localExtras.put("relative_pos_left", 1); }
                              // ALIGN_PARENT_RIGHT is a parent-alignment verb, so RelativeLayout
                              // reads the second argument as a flag rather than as an anchor view.
                              layoutparamsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,imageView.getId());
                              imageView.setLayoutParams(layoutparamsImg);
                         noLayoutAndViewIDs=true;
                    }

                    // The id is copied into a final local so the posted Runnable can capture it.
                    final String  unitIdStringValue=unitIdStr;
                    showMsg("loadBanner: async.");
                    mainHandler.post(new Runnable() {
                          public void run() {
                                 // The size string is built from the current width and height.
                                 // With the defaults it becomes "dim320x50", which the helper then
                                 // turns into a dimension for BannerAOC.
                                 doRequestBanner(unitIdStringValue, String.format("dim%sx%s",ad_width,ad_height));
                          }
                    });
                    showMsg("loadBanner: async!");

              }else{
                    onBannerFailed(MoPubErrorCode.SERVER_ERROR);
                    showMsg("loadBanner: failed to load!");
              }

    }


    /**
     * MoPub calls this when it drops the banner. Any event already posted finds the listener null
     * and does nothing.
     */
    @Override
    protected void onInvalidate() {
        // Callbacks posted before this reach no listener any more.
        mCustomEventBannerListener = null;
    }


    /*
    * Events
    * */


    private void onBannerLoaded(final View bannerView){
        // Each event method posts to the main handler and checks the listener again inside run.
        // The listener can be cleared between posting and running.
        mainHandler.post(new Runnable() {
            public void run() {

                if (mCustomEventBannerListener != null) {
                    mCustomEventBannerListener.onBannerLoaded(bannerView);
                }

            }
        });
    }

    private void onBannerClicked(){
        mainHandler.post(new Runnable() {
            public void run() {

                if (mCustomEventBannerListener != null) {
                    mCustomEventBannerListener.onBannerClicked();
                }

            }
        });
    }

    private void onLeaveApplication(){
        mainHandler.post(new Runnable() {
            public void run() {

                if (mCustomEventBannerListener != null) {
                    mCustomEventBannerListener.onLeaveApplication();
                }

            }
        });
    }

    private void onBannerFailed(final MoPubErrorCode error){

        mainHandler.post(new Runnable() {
            public void run() {

                if (mCustomEventBannerListener != null) {
                    mCustomEventBannerListener.onBannerFailed(error);
                }

            }
        });
    }


     /*
       register listener to banner requests
      */

    private  void doRequestBanner(final String unitIdStr, final String AdSize){
        showMsg("doRequestBanner: Start!");
        // Everything on BannerAOC is set before the listener is attached and before moPubFactory
        // starts the request: size, JavaScript off, unit id, matrix and device pixels.
        bannerAOC.setDimension(customUtils.getDimension(AdSize));
        showMsg("AdSize: "+AdSize);
        bannerAOC.setJs(false);
        bannerAOC.setUnitId(unitIdStr);
        bannerAOC.setMatrix(customUtils.getMatrix());
        bannerAOC.setPixels(customUtils.getWidthPixels(),customUtils.getHeightPixels());
        // listener
        bannerAOC.setAdListener(new AdvertisingListener() {
            @Override
            public void onAdLoaded() {
                // Only logged. MoPub is told the banner loaded only when the SDK reports it
                // displayed.
                showMsg("onAdLoaded(.) ");
            }

            @Override
            public void onAdFailed(ErrorCode errorCode) {
                // Both SERVER_ERROR and INVALID_PARAMETERS become MoPub SERVER_ERROR.
                // NETWORK_ERROR becomes NETWORK_INVALID_STATE and NO_INVENTORY becomes NO_FILL.
                // Any other code becomes INTERNAL_ERROR.
                switch (errorCode){
                    case SERVER_ERROR: onBannerFailed(MoPubErrorCode.SERVER_ERROR); showMsg("onAdFailed() ERROR_CODE_INTERNAL_ERROR");break;
                    case INVALID_PARAMETERS: onBannerFailed(MoPubErrorCode.SERVER_ERROR); showMsg("onAdFailed() ERROR_CODE_INVALID_REQUEST"); break;
                    case NETWORK_ERROR: onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE); showMsg("onAdFailed() NETWORK_INVALID_STATE"); break;
                    case NO_INVENTORY: onBannerFailed(MoPubErrorCode.NO_FILL); showMsg("onAdFailed() ERROR_CODE_NO_FILL"); break;
                    default: onBannerFailed(MoPubErrorCode.INTERNAL_ERROR); showMsg("onAdFailed() ERROR_CODE_INTERNAL_ERROR"); break;
                }

                // Runs after every failure code, whichever MoPub error was posted.
                customUtils.hideCloseButton();

            }

            @Override
            public void onAdClicked() {
                onBannerClicked();
                showMsg("onAdClicked() ");
            }

            @Override
            public void onAdDisplayed() {

                      // Both branches report the image view as the loaded banner. They differ only
                      // in which attachMoPubButton overload is used.
                      if(!noLayoutAndViewIDs){
                             onBannerLoaded(imageView); // Impression/Show event called here
                             customUtils.attachMoPubButton(mCustomEventBannerListener);
                      } else {
                             showMsg("onAdDisplayed() loaded.");
                             onBannerLoaded(imageView); // Impression/Show event called here


                             // When default ids were generated, the helper gets the image view and
                             // the generated layout. The image view is then removed from that
                             // layout.
                             customUtils.attachMoPubButton(imageView,relativelayout,mCustomEventBannerListener);
                             relativelayout.removeView(imageView);
                             showMsg("onAdDisplayed() detach here ");
                      }

                showMsg("onAdDisplayed() ");
            }

            @Override
            public void onAdClosed() {
                // The SDK's close event is forwarded to MoPub as leaving the application.
                onLeaveApplication();
                showMsg("onAdClosed() ");
            }

        });

        // Starts the SDK request with the image view, after the listener above is in place.
        bannerAOC.moPubFactory(imageView);
        showMsg("doRequestBanner: loaded okay!");
        showMsg("doRequestBanner: Done !");
    }


    private void showMsg(String msg){
        // Every message is prefixed with the tag and a comma before going to the SDK logger.
        SDKCfg.logMsg(LOG_TAG+","+msg);
    }


}
