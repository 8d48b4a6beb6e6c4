/*
 * Reuses the ME9K_NG4 live-data table and jobs for a related unit and adds a battery registration
 * job with its own fixed command.
 */
package pl.pw.edek.ecu.dme.me;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N45PetrolEngine;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesOldPmHandler;

public class ME9N45 extends ME9K_NG4
        implements N45PetrolEngine, ESeriesCbsHandler, ESeriesOldPmHandler {

    final JobRequest SF_BATTERY_REGISTRATION;

    public ME9N45(CarAdapter adapter) {
        super(adapter);

        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, HexString
                .toBytes("85 12 F1 31 30 00 10 00"));

        // Runs after the parent constructor has registered its two jobs, so this one is registered
        // third.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
    }
}
