package app.comm.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The app's settings, kept in shared preferences; the engine reads the unique number through
 * IConfigurationStorage.
 */
public class ConfigStorage implements IConfigurationStorage {

    /**
     * A country by its ISO code and its international calling code.
     */
    public static class Country {
        public final String code;
        public final int callingCode;

        Country(String code, int callingCode) {
            this.code = code;
            this.callingCode = callingCode;
        }
    }

    private static final Country[] COUNTRIES = {
            new Country("US", 1), new Country("NL", 31), new Country("BE", 32), new Country("FR", 33),
            new Country("ES", 34), new Country("IT", 39), new Country("CH", 41), new Country("AT", 43),
            new Country("GB", 44), new Country("DK", 45), new Country("SE", 46), new Country("NO", 47),
            new Country("PL", 48), new Country("DE", 49), new Country("PT", 351), new Country("IE", 353)
    };

    private final SharedPreferences preferences;

    public ConfigStorage(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The build's application type, stored as "ApplicationType"; Standard when none is stored.
     */
    public ApplicationType getApplicationType() {
        return ApplicationType.valueOf(preferences.getString("ApplicationType", ApplicationType.Standard.name()));
    }

    /**
     * The country with this calling code, or null.
     */
    public Country getCountry(int callingCode) {
        for (Country country : COUNTRIES) {
            if (country.callingCode == callingCode) {
                return country;
            }
        }
        return null;
    }

    /**
     * The country with this ISO code (any case), or null.
     */
    public Country getCountryByIso(String isoCode) {
        for (Country country : COUNTRIES) {
            if (country.code.equalsIgnoreCase(isoCode)) {
                return country;
            }
        }
        return null;
    }

    /**
     * The installation's unique number, made once and kept.
     */
    @Override
    public void IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr) {
        String number = preferences.getString("UniqueNr", null);
        if (number == null) {
            number = String.valueOf(1000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9000000000L);
            preferences.edit().putString("UniqueNr", number).commit();
        }
        uniqueNr.sNumber = number;
    }
}
