// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

public interface IConfigurationStorage {
    enum ApplicationType { Standard, YourDialer, Callmi }

    class CUniqueNr {
        public String sNumber;
    }

    void IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr);
}
