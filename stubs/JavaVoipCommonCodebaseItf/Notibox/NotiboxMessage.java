// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Notibox;

public class NotiboxMessage {
    public long created;
    public int id;
    public String subject;
    public long time;
    public int status;
    public String content;

    public NotiboxMessage(long created, int id, String subject, long time, int status, String content) {
        this.created = created;
        this.id = id;
        this.subject = subject;
        this.time = time;
        this.status = status;
        this.content = content;
    }
}
