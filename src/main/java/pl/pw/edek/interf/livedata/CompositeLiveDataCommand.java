/*
 * Builds live-data commands from a name, unit, command bytes and specification. The bytes may be a
 * hex string, parsed once at construction, or a ready array.
 */
package pl.pw.edek.interf.livedata;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.units.MeasurementUnit;

public class CompositeLiveDataCommand extends LiveDataCommand {

    public CompositeLiveDataCommand(String name, MeasurementUnit unit, String cmdHex, LiveDataSpecification specification) {
        super(name, unit, HexString.toBytes(cmdHex), specification);
    }

    /**
     * Reads the name and unit from the request, so that only the command bytes and specification
     * come from the caller.
     */
    public CompositeLiveDataCommand(MotorEcu.LiveDataRequest request, String cmdHex, LiveDataSpecification specification) {
        super(request.getName(), request.getUnit(), HexString.toBytes(cmdHex), specification);
    }

    public CompositeLiveDataCommand(String name, MeasurementUnit unit, byte[] cmd, LiveDataSpecification specification) {
        super(name, unit, cmd, specification);
    }

}
