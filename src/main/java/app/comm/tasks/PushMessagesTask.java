package app.comm.tasks;

import android.os.Handler;
import android.os.Looper;

import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Fetches the notibox messages for the notifications list.
 */
public class PushMessagesTask {
    private final MobileVoipApplication application;

    public PushMessagesTask(MobileVoipApplication application) {
        this.application = application;
    }

    /**
     * Runs on the main thread after the current work, so the list opened with it is there to
     * take the result.
     */
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                application.pushControl.requestMessages(true);
            }
        });
    }
}
