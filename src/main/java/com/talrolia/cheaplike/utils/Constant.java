/*
 * Holds the app's numeric bounds, divisors, reward limits and endpoint strings as static fields of
 * a class that has no instance state or methods of its own.
 */
package com.talrolia.cheaplike.utils;

import java.io.Serializable;

public class Constant implements Serializable {
    //ENGAGEMENT BORDERS
    public static final int MIN_LIKES=100;
    /**
     * Each MIN/MAX pair bounds one kind of engagement, and in every pair set here the minimum is
     * below the maximum.
     */
    public static final int MAX_LIKES=2000;
    public static final int MIN_FOLLOWER=200;
    public static final int MAX_FOLLOWER=2500;
    public static final int MIN_VIDEOVIEWS=100;
    public static final int MAX_VIDEOVIEWS=50000;
    public static final int MIN_STORYVIEWS=100;
    public static final int MAX_STORYVIEWS=5000;

    //REDUCE RATIO TO FIND EXCHANGE RATE
    public static final int DIV_OF_LIKES=15;
    public static final int DIV_OF_VIDEOVIEWS=15;
    public static final int DIV_OF_STORYVIEWS=15;
    /**
     * Followers divide by 4 while the other three kinds divide by 15, so with integer division 400
     * followers give 100 but 300 likes give only 20.
     */
    public static final int DIV_OF_FOLLOWER=4;

    //REWARD BORDERS
    public static final int INITIAL_BALANCE=0;
    /**
     * At the daily limit of 14, the general limit of 300 is passed on day 22, since 21 days give
     * only 294.
     */
    public static final int REWARDS_DAILY_LIMIT=14;
    public static final int REWARDS_GENERAL_LIMIT=300;

    //OTHERS
    public static final int SHOW_RATE_DIALOG=20;
    public static final int SHOW_AD_FREQ=3;
    public static final int MIN_MESSAGE_CHARACTER=30;

    //SERVER URLS
    public static String SERVER_URL = "http://server.example/api/smmv2_2.php";
    public static String SUPPORT_EMAIL = "support@server.example";
    public static String INSTA_URL =    "http://server.example/api/insta_2.php";
    public static String DATE_URL =     "http://server.example/api/date.php";
    public static String IAP_VALIDATOR_URL =     "http://server.example/iap/cheaplike/onay.php";
    public static String PRIVACY_URL =     "http://server.example/privacy/cheaplike.html";
    public static String TERMS_URL =     "http://server.example/terms/cheaplike.html";

}
