/*
 * Pins the edition that Customizations hands out. It must be MmhpProductFeatures, supporting
 * exactly the engine module, offering DPF adaptation reset, requiring a licence that is not yet
 * granted, and using a check URL with key and device id placeholders.
 */
package pl.pw.btool.config.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuType;

public class CustomizationsTest {

    @Test
    public void givesTheMmhpEdition() {
        ProductFeatures features = Customizations.getFeatures();

        assertTrue(features instanceof MmhpProductFeatures);
        assertArrayEquals(new EcuType[]{EcuType.MOTOR}, features.getSupportedModules());
        assertTrue(features.isFunctionSupported(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET));
        assertTrue(features.isLicenceRequired());
        assertFalse(features.isAlreadyLicenced());
        // The %s pair is filled in order, first with the licence key and then with the device id.
        assertEquals("https://licence-server.example/check-licence?key=%s&deviceId=%s",
                features.getLicenceCheckUrl());
    }
}
