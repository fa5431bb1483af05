// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Sms;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Sms {
    private static final int SINGLE_CHARS = 160;
    private static final int PART_CHARS = 153;

    private static Sms instance;
    private ISms callback;
    private int nextReference = 1;
    private final Map<Integer, String[]> messages = new HashMap<>();

    public static synchronized Sms getInstance() {
        if (instance == null) {
            instance = new Sms();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(ISms cb) {
        callback = cb;
    }

    public synchronized int SendSms(int[] reference, String number, String text) {
        if (number == null || !number.matches("\\+?[0-9]+")) {
            return 2;
        }
        if (text == null || text.isEmpty()) {
            return 3;
        }
        int ref = nextReference++;
        messages.put(ref, new String[] {number, text});
        reference[0] = ref;
        return 0;
    }

    public synchronized String GetSentText(int reference) {
        String[] message = messages.get(reference);
        return message != null ? message[1] : null;
    }

    public void SmsInfo(String destination, int messageLength, int[] numberOfMessages, int[] charactersLeftInMessage,
            int[] bytesLeftInMessage, int[] charactersPerByte) {
        Objects.requireNonNull(destination, "destination");
        int length = Math.max(0, messageLength);
        int parts;
        int capacity;
        if (length <= SINGLE_CHARS) {
            parts = 1;
            capacity = SINGLE_CHARS;
        } else {
            parts = (length + PART_CHARS - 1) / PART_CHARS;
            capacity = parts * PART_CHARS;
        }
        int charsLeft = capacity - length;
        numberOfMessages[0] = parts;
        charactersLeftInMessage[0] = charsLeft;
        bytesLeftInMessage[0] = charsLeft * 7 / 8;
        charactersPerByte[0] = 8 / 7;
    }
}
