// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Proxy implements Parcelable {
    private final String ipAddress;
    private final String serviceName;
    private final int port;

    public Proxy(String ipAddress, String serviceName, int port) {
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
        this.port = port;
    }

    private Proxy(Parcel in) {
        this(in.readString(), in.readString(), in.readInt());
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeString(serviceName);
        dest.writeInt(port);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
