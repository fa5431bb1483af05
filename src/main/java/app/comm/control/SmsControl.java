package app.comm.control;

/**
 * Messages that the app is asked to send.
 */
public class SmsControl {
    /**
     * A message asked for by an sms: or smsto: link.
     */
    public static class SmsMessage {
        public String recipient;
        public String number;
        public String body;
    }
}
