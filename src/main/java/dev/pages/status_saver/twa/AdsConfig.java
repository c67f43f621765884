package dev.pages.status_saver.twa;

/*
 * Ad unit configuration.
 *
 *  USE_TEST_ADS = true  -> Google's official test ad units are used.
 *  USE_TEST_ADS = false -> the live AdMob ad unit ids are used.
 */
public final class AdsConfig {

    /**
     * Every id getter reads this through pick, so one change switches all three ad units together.
     * APP_ID does not go through pick and stays the same either way.
     */
    public static final boolean USE_TEST_ADS = true;

    /* AdMob app id. */
    public static final String APP_ID  = "ca-app-pub-0000000000000000~0000000000";

    /* Live ad unit ids. */
    private static final String LIVE_REWARDED     = "ca-app-pub-0000000000000000/3333333333";
    private static final String LIVE_BANNER       = "ca-app-pub-0000000000000000/1111111111";
    private static final String LIVE_INTERSTITIAL= "ca-app-pub-0000000000000000/2222222222";

    /* Google's official, always-allowed test ad unit ids. */
    private static final String TEST_REWARDED     = "ca-app-pub-3940256099942544/5224354917";
    private static final String TEST_BANNER       = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL= "ca-app-pub-3940256099942544/1033173712";

    /**
     * Live comes first and test second; swapping the arguments in a getter would invert the switch
     * for that unit only.
     */
    private static String pick(String live, String test) {
        return USE_TEST_ADS ? test : live;
    }

    public static String bannerId()      { return pick(LIVE_BANNER,   TEST_BANNER); }
    public static String interstitialId(){ return pick(LIVE_INTERSTITIAL, TEST_INTERSTITIAL); }
    public static String rewardedId()    { return pick(LIVE_REWARDED,  TEST_REWARDED); }

    private AdsConfig() {}
}
