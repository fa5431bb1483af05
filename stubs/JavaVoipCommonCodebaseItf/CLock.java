// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

public class CLock {
    private static CLock instance;
    private final ReentrantLock lock = new ReentrantLock();

    public static synchronized CLock getInstance() {
        if (instance == null) {
            instance = new CLock();
        }
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
