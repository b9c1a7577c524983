package my.com.elnefen.SSMobileWalletKit.integration.internal.core;

/**
 * Stand-in for the wallet SDK's language setting (the vendor SDK is not served).
 */
public class LanguageManager {

    private static LanguageManager instance;
    private String language = "zh-Hant";

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
