/*
 * Callbacks the ad SDK makes for each shown ad. Each callback is either an ecpm report or a bare
 * shown notice. An ecpm report carries the ad unit, request id and two extra strings. There are
 * interstitial and video forms, plus two Facebook impression reports of the same shape.
 */
package ads;

/**
 * What the ad SDK reports of each ad that it shows.
 */
public interface AdEventListener {
    void onInterstitialAdEcpm(AdNetwork adNetwork, float ecpm, String adUnitId, String requestId, String extra1, String maxExtra);

    void onInterstitialAdShowed(AdNetwork adNetwork);

    void onVideoAdsEcpm(AdNetwork adNetwork, float ecpm, String adUnitId, String requestId, String extra1, String maxExtra);

    void onVideoAdsShowed(AdNetwork adNetwork);

    void onFacebookLoggingImpression(AdNetwork network, float ecpm, String adUnitId, String requestId, String extra1, String unused);

    void onFacebookVideoLoggingImpression(AdNetwork network, float ecpm, String adUnitId, String requestId, String extra1, String unused);
}
