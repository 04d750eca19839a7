// Stand-in for the car unit's McuManager (a device service of models D1*/M1*): reports no status changes.
package android.os;

public class McuManager {
    public interface StatusListener {
        void onStatusChanged(byte index, byte state);
    }

    public static class Status {
        public void addStatusListener(StatusListener listener) {
        }
    }

    private final Status status = new Status();

    public Status getStatus() {
        return status;
    }

    public void destory() {
    }
}
