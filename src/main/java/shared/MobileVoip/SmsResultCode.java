/*
 * Maps the engine's integer SMS send results to named codes and back.
 */
package shared.MobileVoip;

/**
 * The result codes of the engine's SendSms.
 */
public enum SmsResultCode {
    eNoError(0),
    eUnknownError(1),
    eInvalidNumber(2),
    eEmptyMessage(3);

    private final int value;

    SmsResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SmsResultCode fromValue(int value) {
        for (SmsResultCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // Any unlisted value, such as 7, maps to eUnknownError rather than null.
        return eUnknownError;
    }
}
