package pl.pw.btool.config.product;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

/**
 * What an edition of the app offers.
 */
public interface ProductFeatures {

    EcuType[] getSupportedModules();

    boolean isFunctionSupported(Ecu.JobRequestType jobRequestType);

    boolean isManualEngineSelection();

    boolean isDpfMoreOptions();

    boolean isLicenceRequired();

    /**
     * @return URL with two %s: the licence key and the device id
     */
    String getLicenceCheckUrl();

    boolean isAlreadyLicenced();

    boolean isFaultsScanAllModules();

    boolean isManualConnectionConfiguration();
}
