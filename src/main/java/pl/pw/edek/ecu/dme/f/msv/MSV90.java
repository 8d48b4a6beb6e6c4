/*
 * Describes one engine control unit to the shared MotorEcu code. A static table maps each
 * live-data request to a read command and a decoding spec. The static block fills CD_CMDS once at
 * class load through ld, which formats LIVE_READ_TMPL with each spec's address and raw byte width.
 * getEcuLiveDataCommands then hands that same map to the base class. Each instance builds battery
 * registration, fan control and throttle control jobs and registers them, and the two control jobs
 * name readings from the table as related data.
 */
package pl.pw.edek.ecu.dme.f.msv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.dme.FSeriesDmeLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N52PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class MSV90 extends MotorEcu implements N52PetrolEngine, FSeriesCbsHandler, FSeriesPmHandler,
        FSeriesDmeLiveDataBlockAdapter {
    /**
     * Used by every spec built here and returned by getEcuLiveDataOffset, so the specs and the
     * value reported to the base class stay equal; change it only here.
     */
    private static final int DATA_OFFSET = 6;

    /**
     * Keyed by request, filled only by the static block and returned as is by
     * getEcuLiveDataCommands; being a HashMap, a second ld call for the same request would replace
     * the first entry.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * ld fills the placeholders through format with two values: a spec's address and the byte
     * count of its raw number type.
     */
    private static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 00 {A1} {A0} 01 {B0}");
    /**
     * Start and end templates share the address placeholder, so the constructor formats the end
     * command with the same spec address the start command uses.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("87 12 F1 2F 60 {A0} 03 FF {B0} 0A");

    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F 60 {A0} 00");

    /**
     * The multiplier equals 100/255, so a full raw UINT_8 of 255 times it gives 100.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0xda, NumberType.UINT_8,
            DATA_OFFSET, 0.39215686274509803, 0.0);
    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC = new AnalogValueSpec(0x2a, NumberType.UINT_16,
            DATA_OFFSET, 0.39215686274509803, 0.0);

    final JobRequest SF_BATTERY_REGISTRATION;
    private final JobRequest SF_ENGINE_FAN_CTRL;
    private final JobRequest THROTTLE_BODY_CTRL;

    /**
     * The final fields are assigned before any registration, so every registered job is fully
     * built.
     */
    public MSV90(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());

        SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4, HexString
                .toBytes("87 12 F1 31 01 F0 30 00 10 00"));

        // The end command is preformatted for the fan spec's address, and 20000 ms is 20 s.
        SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
                COMP_CTRL_1_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                        ENGINE_FAN_CTRL_SPEC, 10.0, 90.0, 10.0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Same shape as the fan job but at the throttle spec's address, with ThrottleBodyPosition,
        // also in CD_CMDS, as related data.
        THROTTLE_BODY_CTRL = new ParametrizedJobRequest
                .Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1_TMPL, THROTTLE_BODY_CTRL_SPEC
                .getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                        THROTTLE_BODY_CTRL_SPEC, 10.0, 90.0, 10.0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr()))
                .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
                .setCleanUpAfterMs(20000)
                .cleanOmissionAllowed(true)
                .build();

        // Jobs are registered in this order: battery, throttle, fan.
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    public int getEcuLiveDataOffset() {
        return DATA_OFFSET;
    }

    /**
     * Fixes the offset to DATA_OFFSET so no table row can use a different one.
     */
    private static AnalogValueSpec analog(int addr, NumberType t, double mult, double shift) {
        return new AnalogValueSpec(addr, t, DATA_OFFSET, mult, shift);
    }

    /**
     * The command is derived from the spec itself, so the address and byte width sent can't drift
     * from the spec that decodes the reply; for Rpm, the template gets 0x4807 and the UINT_16 byte
     * count.
     */
    private static final void ld(MotorEcu.LiveDataRequest ldr, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, LIVE_READ_TMPL.format(lds.getAddr(), lds.getRawDataType()
                .getNoOfBytes()), lds));
    }

    static {
        // This block runs after CD_CMDS and LIVE_READ_TMPL are initialized because they come
        // earlier in the text; moved above them, ld would meet null fields.
        ld(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x586a, NumberType.UINT_8, 0.064, 6.0));
        ld(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4604, NumberType.UINT_8, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.UINT_8, 0.75, -48.0));
        ld(MotorEcu.LiveDataRequest.Rpm, analog(0x4807, NumberType.UINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Mileage, analog(0x480a, NumberType.UINT_32, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4402, NumberType.SINT_16, 0.1, 0.0));
        ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x4200, NumberType.UINT_8, 0.75, -48.0));
        ld(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x4204, NumberType.UINT_8, 0.75, -48.0));
        ld(MotorEcu.LiveDataRequest.AirMassActual, analog(0x5818, NumberType.UINT_8, 5.44706, 0.0));
        ld(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.08291, 0.0));
        ld(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x5896, NumberType.SINT_8, 16, 0.0));
        ld(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4ab1, NumberType.UINT_8, 1.0, 0.0));
        // 0.0078125 is exactly 1/128; Lambda2 uses the same factor.
        ld(MotorEcu.LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_8, 0.0078125, 0.0));
        ld(MotorEcu.LiveDataRequest.Lambda2, analog(0x588a, NumberType.UINT_8, 0.0078125, 0.0));
        ld(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x460e, NumberType.SINT_16, 0.003052, -100.0D));
        ld(MotorEcu.LiveDataRequest.OilPressureActual, analog(0x4a25, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.OilPressureExpected, analog(0x5862, NumberType.UINT_8, 32.0, 0.0));
        // 0.390625 is exactly 100/256, so a raw 256 would give 100; a UINT_8 tops out at 255,
        // giving 99.609375.
        ld(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.UINT_8, 0.390625, 0.0));
        ld(MotorEcu.LiveDataRequest.FuelLevel, analog(0x583b, NumberType.UINT_8, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0829175, 0.0));
        ld(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x58f3, NumberType.UINT_8, 42.4538, 0.0));
        ld(MotorEcu.LiveDataRequest.TorqueActual, analog(0x58d0, NumberType.UINT_8, 2, 0.0));
        ld(MotorEcu.LiveDataRequest.TorqueExpected, analog(0x58cf, NumberType.UINT_8, 2, 0.0));
        // The multiplier is about 1/36000, so a raw count of 36000 gives about 1.
        ld(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x4ab4, NumberType.UINT_32, 2.77777780866018e-05, 0.0));
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294, 0.0));
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294, 0.0));
        ld(MotorEcu.LiveDataRequest.OilLevel, analog(0x4409, NumberType.UINT_8, 0.29411764705882354, 0.0));
        ld(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x440f, NumberType.UINT_8, 0.29411764705882354, 0.0));
        ld(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x5865, NumberType.UINT_8, 0.29411764705882354, 0.0));
        ld(MotorEcu.LiveDataRequest.IntakeAbsolutePressure, analog(0x4202, NumberType.UINT_16, 0.0829175264, 0.0));
        ld(MotorEcu.LiveDataRequest.IntakeAbsolutePressure2, analog(0x580b, NumberType.UINT_8, 10.0, 0.0));
        ld(MotorEcu.LiveDataRequest.WaterPumpRotationSpeed, analog(0x4305, NumberType.UINT_8, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x587f, NumberType.UINT_8, 0.390625, 0.0));
        // 0.00152587890625 is exactly 100/65536, so a raw UINT_16 of 65535 gives about 99.998.
        ld(MotorEcu.LiveDataRequest.ThermostatPwm, analog(0x4a74, NumberType.UINT_16, 0.00152587890625, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder1Adj, analog(0x4a30, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder2Adj, analog(0x4a31, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder3Adj, analog(0x4a32, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder4Adj, analog(0x4a33, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder5Adj, analog(0x4a34, NumberType.SINT_16, 1.0, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder6Adj, analog(0x4a35, NumberType.SINT_16, 1.0, 0.0));
    }

    /**
     * Fixed answers for this unit; no query is sent.
     */
    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }
}
