/*
 * Maps the integer ViewType a push notification carries to the screen it names, and back.
 */
package solredor.MobileVoip.enums;

/**
 * The screen a push notification asks for, sent as the decimal ViewType extra.
 */
public enum PushNotificationViewType {
    Unknown(0),
    Login(1),
    Register(2),
    TopUp(3),
    Feedback(4),
    Diagnose(5),
    CallerId(6),
    Notibox(7),
    Contacts(8),
    Dialpad(9),
    History(10),
    BuyCredit(11),
    Url(12);

    private final int value;

    PushNotificationViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PushNotificationViewType fromInt(int value) {
        for (PushNotificationViewType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Unlisted values, such as 13 or a negative number, map to Unknown rather than null.
        return Unknown;
    }
}
