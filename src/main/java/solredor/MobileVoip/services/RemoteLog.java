package solredor.MobileVoip.services;

import java.util.ArrayList;
import java.util.List;

import app.comm.util.AppLog;

/**
 * Log lines kept for the provider's support; they are logged and kept until read.
 */
public class RemoteLog {
    private static final List<String> lines = new ArrayList<>();

    public static synchronized void log(String tag, String message) {
        AppLog.info(tag, message);
        lines.add(tag + ": " + message);
    }

}
