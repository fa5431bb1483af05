// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Dns implements Parcelable {
    private final String host;
    private final String address;

    public Dns(String host, String address) {
        this.host = host;
        this.address = address;
    }

    private Dns(Parcel in) {
        this(in.readString(), in.readString());
    }

    public String getHost() {
        return host;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>() {
        @Override
        public Dns createFromParcel(Parcel in) {
            return new Dns(in);
        }

        @Override
        public Dns[] newArray(int size) {
            return new Dns[size];
        }
    };
}
