/*
 * Plain holder of the user's settings and of the values the server sends at start; Advert fills
 * values, advItems and logCount at launch.
 */
package app.core.main.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App settings: the stored user preferences and the values the server sends at start.
 */
public class AppConfig {
    public static AppConfig instance;

    public int userId;
    public boolean openAudio, letterSound, autoNext, isNewUser;
    public int autoNextInterval, autoNextRepeat;
    /**
     * Advert fills this from the first object of the start reply; for example, AdsDisabled "1"
     * turns ads off.
     */
    public Map<String, String> values = new HashMap<>();
    public int logCount;
    public List<AdvItem> advItems;
    public String tradeNo, shareTag;
    /**
     * The learn mode of word study, chosen on the word list: 0 every page per word (WordMain,
     * WordRead, WordWrite, the exercises), 3 only WordMain, 1 only WordRead, 2 only WordWrite.
     */
    public int playMode;

    public static class AdvItem {
        /**
         * Advert downloads an item's file to advs/fileName only when placement is above 100.
         */
        public int placement;
        public String fileName, fileUrl;
        public int actionType;
        public String target;
    }
}
