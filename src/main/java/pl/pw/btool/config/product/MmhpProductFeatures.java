/*
 * Declares a product configuration that supports only the MOTOR module and the DPF adaptations
 * reset function, and requires a licence. It disables manual engine selection, extra DPF options,
 * all-module fault scans and manual connection setup.
 */
package pl.pw.btool.config.product;

import java.util.Arrays;
import java.util.List;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class MmhpProductFeatures implements ProductFeatures {
    /**
     * getSupportedModules returns this array itself, so every caller shares one instance.
     */
    private static EcuType[] MODULES = new EcuType[]{EcuType.MOTOR};
    /**
     * The two placeholders take the licence key and then the device ID.
     */
    private static final String LICENCE_CHECK_URL = "https://licence-server.example/check-licence?key=%s&deviceId=%s";
    private static final List<Ecu.JobRequestType> FUNCTIONS = Arrays.asList(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET);

    @Override
    public EcuType[] getSupportedModules() {
        return MODULES;
    }

    @Override
    public boolean isFunctionSupported(Ecu.JobRequestType jobRequestType) {
        return FUNCTIONS.contains(jobRequestType);
    }

    @Override
    public boolean isManualEngineSelection() {
        return false;
    }

    @Override
    public boolean isDpfMoreOptions() {
        return false;
    }

    @Override
    public boolean isLicenceRequired() {
        return true;
    }

    @Override
    public String getLicenceCheckUrl() {
        // the setting points the check at another licence server, e.g. the stand-in in stubs/
        return System.getProperty("btool.licenceCheckUrl", LICENCE_CHECK_URL);
    }

    @Override
    public boolean isAlreadyLicenced() {
        return false;
    }

    @Override
    public boolean isFaultsScanAllModules() {
        return false;
    }

    @Override
    public boolean isManualConnectionConfiguration() {
        return false;
    }
}
