package com.raltalix.quavovel;

import java.util.Date;

/**
 * Mutable global switches, read by the rest of the app and changed at runtime per configuration.
 */
public final class ConfigConstants {
    public static boolean ALLOW_CONTENT_RATING = false;
    public static boolean CAN_USER_LOGIN = false;
    public static boolean USE_QRCODE_LOGIN = false;
    public static long MAX_RATING = 5;
    public static boolean EVENT_CODE = false;
    public static boolean CHECK_UPDATE = false;
    public static boolean APP_GENERICA = false;
    public static boolean ASSIFIERA = false;
    /**
     * Worked out once from ASSIFIERA's value at class load, so changing ASSIFIERA later does not
     * change this until reset() runs again. Because reset() first sets ASSIFIERA to false, it
     * always gives 66 there.
     */
    public static long EVT_BBR = ASSIFIERA ? 90: 66;
    public static boolean EVENTO_SINGOLO = true;
    public static boolean FACEBOOK = false;
    public static boolean CREDITS = true;
    public static boolean SHARE_PDF = true;
    public static boolean ASK_PWD = true;
    public static boolean CAMBIO_PWD = true;
    public static boolean SHOW_WAIT = true;
    public static boolean SHOW_SPLASH = false;
    public static boolean EVENTI_LIST_ASC = false;
    public static boolean ALLOW_NEW_USER = false;
    public static boolean BOOKMARKS = true;
    public static boolean CENTER_HOME_BUTTONS = false;
    public static boolean CAN_SKIP_AUTHENTICATION = false; // indica se si può accedere all'app senza fare parte della tabella Utenti
    public static boolean CAN_DOWNLOAD_ALL_DOCUMENTS = true;
    public static boolean PLAY_STORE = false;
    public static boolean USE_SOCIAL_LOGIN = false;
    public static boolean QUAVOVEL_READY = false;
    public static long TORCH_FREQUENCY = 200;
    public static Date BUTTON_ACTIVATION_DATE;
    public static long FLASH_ON_TIME;
    public static String FLASH_TEXT;
    public static boolean USE_YOUTUBE_QUAVOVEL_SERVICE = false; // se true l'applicazione cercherà di convertire l'id video indicato in configurazione per dei link youtube in formato adatto per la funzione YoutubePlayerActivity dell'app quavovel "di default"
    public static boolean ANAGINA = false;
    public static String APP_TOPBAR_TITLE = "";

    /**
     * Questi parametri riguardano la VISUALIZZAZIONE delle voci nel menu' laterale.
     */
    public static boolean SIDE_MENU_SHOW_PROFILE = true;
    public static boolean SIDE_MENU_SHOW_MESSAGE = true;
    public static boolean SIDE_MENU_SHOW_MYAGENDA = true;
    public static boolean SIDE_MENU_SHOW_MYQRCODE = true;

    public static boolean ALLOW_PROFILE_COMPLETION = false;

    public static boolean NETWORKING = true;
    public static boolean LEAD_RETRIEVAL = true;

    public static boolean LOGIN_WITH_PASSWORD = true;

    public static boolean PROFILE_EDITABLE = true;
    /**
     * Copies PROFILE_EDITABLE at that moment; the two do not stay linked afterwards.
     */
    public static boolean ALLOW_EDIT_PROFILE_PICTURE = PROFILE_EDITABLE;

    /**
     * Milliseconds, so 30000 is 30 seconds.
     */
    public static long POLLING_FREQUENCY = 30000;

    public static boolean SOCIAL_FILTER_POSTS = false;

    public static int RELEASE_PARSER_ENGINE = 4;

    public static long GRUPPO_0_ID;

    public static String PRIVACY_TEXT = "";
    public static boolean USE_NEW_CHECKIN = true;

    public  static boolean ENABLE_BACKGROUND_SERVICE = true;

    /**
     * Puts the switches back to their starting values. BUTTON_ACTIVATION_DATE, FLASH_ON_TIME,
     * FLASH_TEXT, GRUPPO_0_ID, USE_NEW_CHECKIN and ENABLE_BACKGROUND_SERVICE are left as they are.
     */
    public static void reset() {
        ALLOW_CONTENT_RATING = false;
        CAN_USER_LOGIN = false;
        USE_QRCODE_LOGIN = false;
        MAX_RATING = 5;
        EVENT_CODE = false;
        CHECK_UPDATE = false;
        APP_GENERICA = false;
        ASSIFIERA = false;
        // Must run after ASSIFIERA is reset, because it reads that value.
        EVT_BBR = ASSIFIERA ? 90: 66;
        EVENTO_SINGOLO = true;
        FACEBOOK = false;
        CREDITS = true;
        SHARE_PDF = true;
        ASK_PWD = true;
        CAMBIO_PWD = true;
        SHOW_WAIT = true;
        SHOW_SPLASH = false;
        EVENTI_LIST_ASC = false;
        ALLOW_NEW_USER = false;
        BOOKMARKS = true;
        CENTER_HOME_BUTTONS = false;
        CAN_SKIP_AUTHENTICATION = false; // indica se si può accedere all'app senza fare parte della tabella Utenti
        CAN_DOWNLOAD_ALL_DOCUMENTS = true;
        PLAY_STORE = false;
        USE_SOCIAL_LOGIN = false;
        QUAVOVEL_READY = false;
        TORCH_FREQUENCY = 200;
        POLLING_FREQUENCY = 30000;
        USE_YOUTUBE_QUAVOVEL_SERVICE = false; // se true l'applicazione cercherà di convertire l'id video indicato in configurazione per dei link youtube in formato adatto per la funzione YoutubePlayerActivity dell'app quavovel "di default"
        ANAGINA = false;
        APP_TOPBAR_TITLE = "";

        SIDE_MENU_SHOW_PROFILE = true;
        SIDE_MENU_SHOW_MESSAGE = true;
        SIDE_MENU_SHOW_MYAGENDA = true;
        SIDE_MENU_SHOW_MYQRCODE = true;

        ALLOW_PROFILE_COMPLETION = false;
        NETWORKING = true;
        LEAD_RETRIEVAL = true;

        LOGIN_WITH_PASSWORD = true;

        PROFILE_EDITABLE = true;
        // Must come after PROFILE_EDITABLE is set, because it copies it.
        ALLOW_EDIT_PROFILE_PICTURE = PROFILE_EDITABLE;

        SOCIAL_FILTER_POSTS = false;
        RELEASE_PARSER_ENGINE = 4;

        PRIVACY_TEXT = "";
    }
}
