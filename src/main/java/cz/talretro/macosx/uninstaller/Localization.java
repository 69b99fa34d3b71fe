/*
 * Loads the translated UI texts from the resource bundle with base name "un" and hands them out by
 * key through one shared instance. The first getInstance call builds that instance, and its
 * constructor picks the bundle: first for the system's default locale, then for English, failing
 * hard if neither loads. Callers then ask getL10nString for a key together with their own fallback
 * text.
 */
package cz.talretro.macosx.uninstaller;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Trida pro internacionalizaci a lokalizaci programu
 *
 */
public class Localization {

    private static final Locale L10N_DEFAULT_LOCALE = new Locale("en");
    private static final String L10N_FILES_PREFIX = "un";
    private static final boolean L10N_SHOW_DEFAULT_STR = true;

    /**
     * Shared instance, created lazily by getInstance and reused by every later call.
     */
    private static Localization localization = null;

    private ResourceBundle l10nBundle;

    /**
     * Vytvoreni instance tridy
     *
     * @return  instance tridy
     */
    public static Localization getInstance() {
        if (localization == null) {
            localization = new Localization();
        }
        return localization;
    }

    private Localization() {
        init();
    }

    /**
     * Falls back to English only when loading for the default locale throws; a bundle found for
     * either locale is kept for the whole run.
     */
    private void init() {
        ResourceBundle resourceBundle = getResourceForLanguage(Locale.getDefault());
        if (resourceBundle == null) {
            resourceBundle = getResourceForLanguage(L10N_DEFAULT_LOCALE);
            if (resourceBundle == null) {
                throw new IllegalStateException("No default language " + L10N_DEFAULT_LOCALE.getLanguage() + ".");
            }
        }
        l10nBundle = resourceBundle;
    }

    /**
     * Turns a missing bundle into null after printing the exception, so init can try the next
     * locale.
     */
    private ResourceBundle getResourceForLanguage(Locale locale) {
        try {
            return ResourceBundle.getBundle(L10N_FILES_PREFIX, locale);
        }
        catch (MissingResourceException exc) {
            System.err.println(exc);
        }
        return null;
    }

    /**
     * Vraci text pro dany kod
     *
     * @param   key         kod textu
     * @param   defaultString defaultni reseni (pouzije sa kdyz neni text nalezen)
     * @return  preklad
     */
    public String getL10nString(String key, String defaultString) {
        // A key that is absent or mapped to an empty value both yield the caller's default, e.g.
        // getL10nString("window_exit", "Exit") returns "Exit" then.
        String msg;
        try {
            msg = l10nBundle.getString(key);
        }
        catch (MissingResourceException exc) {
            msg = null;
        }
        if (msg == null || msg.length() == 0) {
            msg = defaultString;
        }
        return msg;
    }
}
