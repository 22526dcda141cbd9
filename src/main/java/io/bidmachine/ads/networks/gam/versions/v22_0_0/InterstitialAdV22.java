/*
 * Adapts a Google Ad Manager interstitial to BidMachine's internal GAM interstitial base class.
 * The loaded AdManagerInterstitialAd lives in one field, and destroyAd releases it. The nested
 * load callback reports failures to the InternalLoadListener as a BMError, with this adapter named
 * as the source.
 */
package io.bidmachine.ads.networks.gam.versions.v22_0_0;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import io.bidmachine.AdsFormat;
import io.bidmachine.ads.networks.gam.GAMLoader;
import io.bidmachine.ads.networks.gam.GAMUnitData;
import io.bidmachine.ads.networks.gam.InternalGAMFullscreenAdPresentListener;
import io.bidmachine.ads.networks.gam.InternalGAMInterstitialAd;
import io.bidmachine.ads.networks.gam.InternalLoadListener;
import io.bidmachine.utils.BMError;

class InterstitialAdV22 extends InternalGAMInterstitialAd {

    /**
     * Null until an ad is assigned, and null again after destroyAd, which guards on it.
     */
    private AdManagerInterstitialAd interstitialAd;

    /**
     * Passes the loader, format and unit data unchanged to the base class.
     */
    InterstitialAdV22(@NonNull GAMLoader adRequest, @NonNull AdsFormat adsFormat, @NonNull GAMUnitData unitData) {
        super(adRequest, adsFormat, unitData);
    }

    @Override
    protected void loadAd(@NonNull Context context, @NonNull InternalLoadListener loadListener) {
    }

    @Override
    protected void showAd(@NonNull Activity activity,
            @NonNull InternalGAMFullscreenAdPresentListener presentListener) {
    }

    @Override
    protected void destroyAd() {
        // Clearing the full-screen content callback first stops the released ad from sending
        // events. The null check makes repeated calls harmless.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }

    /**
     * Static, so it holds the adapter only through the explicit field and not through a hidden
     * outer reference.
     */
    private static final class LoadCallback extends AdManagerInterstitialAdLoadCallback {

        private final InterstitialAdV22 adapter;
        private final InternalLoadListener listener;

        public LoadCallback(InterstitialAdV22 adapter, InternalLoadListener listener) {
            this.adapter = adapter;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Every load error is reported as NoFill, whatever its cause, while keeping the GAM
            // error code and message.
            listener.onAdLoadFailed(adapter, new BMError(
                    BMError.NoFill,
                    loadAdError.getCode(),
                    loadAdError.getMessage()
            ));
        }
    }

}
