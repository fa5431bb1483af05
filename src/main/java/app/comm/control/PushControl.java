package app.comm.control;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * The notibox: the push messages the account holds, and the count of new ones on the badge.
 */
public class PushControl {
    private final Context context;
    private final UserControl userControl;
    private List<NotiboxMessage> messages = new ArrayList<>();

    public PushControl(Context context, UserControl userControl) {
        this.context = context;
        this.userControl = userControl;
    }

    /**
     * Fetches the messages and sets the badge to the number of new ones; with refreshList the
     * open notifications list is told to reload.
     */
    public void requestMessages(boolean refreshList) {
        List<NotiboxMessage> fetched = userControl.getNotiboxMessages();
        int newCount = 0;
        for (NotiboxMessage message : fetched) {
            if (message.status == IUserAccount.OutboxStatus.New.getId()) {
                newCount++;
            }
        }
        synchronized (this) {
            messages = fetched;
        }
        if (MainActivity.instance != null) {
            MainActivity.instance.updateBadgeCount(newCount);
        }
        if (refreshList) {
            context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.NOTIBOX_UPDATED"));
        }
    }

    public synchronized List<NotiboxMessage> getMessages() {
        return new ArrayList<>(messages);
    }
}
