/*
 * Names the network an impression comes from; BI records number networks apart from these
 * ordinals.
 */
package ads;

/**
 * The ad networks whose impressions reach AdEventListener.
 */
public enum AdNetwork {
    Admob,
    UnityAds,
    IronSource,
    Vungle,
    Facebook,
    FacebookBidder,
    MAX
}
