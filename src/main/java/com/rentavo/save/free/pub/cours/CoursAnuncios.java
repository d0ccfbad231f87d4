package com.rentavo.save.free.pub.cours;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad base class of every screen. The ad networks named in AppUtils are outside
 * services that are not rebuilt here: this class loads and shows no ad.
 */
public class CoursAnuncios extends Activity {

    /**
     * Would place a banner in the given space; the stand-in leaves it empty.
     */
    public void showBanner(LinearLayout bannerSpace) {
    }

    /**
     * Would show an interstitial over the given screen; the stand-in shows nothing.
     */
    public void showInterstitial(Activity activity) {
    }
}
