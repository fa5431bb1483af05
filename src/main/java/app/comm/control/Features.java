package app.comm.control;

import java.util.EnumSet;

/**
 * The features this build offers. A feature's switch is stored in the configuration as
 * "feature_" + its name; without one, the build's default holds.
 */
public class Features {
    public enum Feature {
        show_balance,
        buy_credit,
        notifications,
        caller_id,
        show_mobile_top_up,
        show_SmallContactAvatars,
        show_LargeContactAvatars
    }

    private static final EnumSet<Feature> ON_BY_DEFAULT = EnumSet.of(Feature.show_balance, Feature.buy_credit,
            Feature.notifications, Feature.caller_id, Feature.show_SmallContactAvatars);

    private final ConfigStorage configStorage;

    public Features(ConfigStorage configStorage) {
        this.configStorage = configStorage;
    }

    public boolean isEnabled(Feature feature) {
        return configStorage.getBoolean("feature_" + feature.name(), ON_BY_DEFAULT.contains(feature));
    }
}
