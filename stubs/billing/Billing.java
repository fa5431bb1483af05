// Stand-in for the app-store billing service, used so the app runs under Robolectric.
package billing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    private static Billing instance;
    private boolean paid;
    private boolean supported = true;
    private final List<String> purchases = new ArrayList<>();

    public interface Listener {
        void onPurchaseResult(boolean paid, String message);
    }

    public static synchronized Billing getInstance() {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    /**
     * The store answers later, on the main thread, as the purchase flow does.
     */
    public void purchase(String product, final Listener listener) {
        final boolean result;
        synchronized (this) {
            purchases.add(product);
            result = paid;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(result, result ? "Payment completed" : "Payment not completed");
            }
        });
    }

    public synchronized boolean isSupported() {
        return supported;
    }

    public synchronized void setSupportedForTest(boolean supported) {
        this.supported = supported;
    }

    public synchronized void setPaidForTest(boolean paid) {
        this.paid = paid;
    }

    public synchronized List<String> getPurchases() {
        return new ArrayList<>(purchases);
    }
}
