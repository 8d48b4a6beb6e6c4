/*
 * Drives one engine control unit over a car adapter by pairing live-data readings and service jobs
 * with the raw request bytes the unit expects. A static initializer fills the shared CD_CMDS table
 * before any instance exists. Most readings are memory reads: ld formats LD_REQ_TMPL with an
 * address and a byte width. The six cylinder readings instead reuse one fixed command. Each
 * instance then builds its job requests (battery registration, adaptation reset, and fan, throttle
 * and two DISA control jobs), and the constructor registers them so callers can run them.
 */
package pl.pw.edek.ecu.dme.msv;

import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.common.ComponentActivationEnum;
import pl.pw.edek.ecu.dme.MSLiveDataBlockAdapter;
import pl.pw.edek.ecu.engine.petrol.N52PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.cbs.ESeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.ESeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

/**
 * Supplies the live-data table through getEcuLiveDataCommands and the jobs through
 * registerServiceFunction, both to MotorEcu.
 */
public class MSV70 extends MotorEcu implements N52PetrolEngine, ESeriesCbsHandler, ESeriesPmHandler,
        MSLiveDataBlockAdapter {

    /**
     * ld formats this with a reading's address and the byte count of its raw type, so one template
     * serves 8, 16 and 32 bit reads.
     */
    private static final CommandTemplate LD_REQ_TMPL = new CommandTemplate("88 12 F1 2C F0 02 01 {B0} {A1} {A0} 01");
    /**
     * Its three byte slots line up with the three-byte ints toInt packs for ADAPTATION_PARAMS.
     */
    private static final CommandTemplate ADAPT_RESET_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    /**
     * All four control jobs format this with their own spec's address, so only that address
     * differs between them.
     */
    private static final CommandTemplate COMP_CTRL_1_TMPL = new CommandTemplate("86 12 F1 30 {A0} 07 FF {B0} 0A");
    private static final CommandTemplate COMP_CTRL_2_TMPL = new CommandTemplate("87 12 F1 30 {A0} 07 FF {B0} 00 0A");
    /**
     * Formatted with the same address as the matching control command and set as that job's
     * clean-up command.
     */
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Shared by every instance and filled only by ld; a second put for the same request would
     * replace the earlier command.
     */
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    /**
     * Multiplier 100/255 turns raw 255 into 100 and raw 51 into 20. The fan job takes its address
     * and parameter scaling from here.
     */
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
            new AnalogValueSpec(0xda, NumberType.UINT_8, 6, 100d / 255, 0d);

    private static final LiveDataSpecification THROTTLE_BODY_CTRL_SPEC =
            new AnalogValueSpec(0x2a, NumberType.UINT_8, 6, 100d / 255, 0d);

    /**
     * Only the address is used here, because the DISA job parameters take ACTIVATION_STATUS_SPEC
     * instead.
     */
    private static final LiveDataSpecification DISA1_CTRL_SPEC =
            new AnalogValueSpec(0xc6, NumberType.UINT_8, 6, 1d, 0d);

    private static final LiveDataSpecification DISA2_CTRL_SPEC =
            new AnalogValueSpec(0xae, NumberType.UINT_8, 6, 1d, 0d);

    /**
     * Shorthand for the address-based spec form, the only form that ld's template path can format.
     */
    private static AnalogValueSpec analog(int addr, NumberType addrDataType, double multiplicator,
            double summand) {
        return new AnalogValueSpec(addr, addrDataType, multiplicator, summand);
    }

    static {
        // Each reading's raw value is scaled by multiplicator and then shifted by summand. For
        // example, coolant raw 100 gives 100 * 0.75 - 48 = 27.
        ld(LiveDataRequest.BatteryVoltage, analog(0x5815, NumberType.UINT_8, 0.256, 0));
        ld(LiveDataRequest.GeneratorCurrent, analog(0x4604, NumberType.UINT_8, 1, 0));
        ld(LiveDataRequest.CoolantTemperature, analog(0x4300, NumberType.UINT_8, 0.75, -48));
        // UINT_16 makes ld request 2 bytes; Mileage below uses UINT_32 and so requests 4.
        ld(LiveDataRequest.Rpm, analog(0x4807, NumberType.UINT_16, 1d, 0));
        ld(LiveDataRequest.Mileage, analog(0x480a, NumberType.UINT_32, 1d, 0));
        // Signed raw type, so raw -50 gives -5.0 at factor 0.1.
        ld(LiveDataRequest.OilTemperature, analog(0x4402, NumberType.SINT_16, 0.1, 0));
        ld(LiveDataRequest.AirIntakeTemperature, analog(0x4200, NumberType.UINT_8, 0.75, -48));
        ld(LiveDataRequest.AirAmbientTemperature, analog(0x4204, NumberType.UINT_8, 0.75, -48));
        ld(LiveDataRequest.AirMassActual, analog(0x5818, NumberType.UINT_8, 5.425863742828365, 0));
        ld(LiveDataRequest.ExhaustGasTempAfterCat1, analog(0x5896, NumberType.UINT_8, 16, 0));
        ld(LiveDataRequest.ExhaustGasTempAfterCat2, analog(0x5897, NumberType.UINT_8, 16, 0));
        ld(LiveDataRequest.VehicleSpeed, analog(0x5ab1, NumberType.UINT_8, 1d, 0));
        // Factor 1/128 maps raw 128 to 1.0.
        ld(LiveDataRequest.Lambda1, analog(0x5889, NumberType.UINT_8, 1d / 128, 0));
        ld(LiveDataRequest.Lambda2, analog(0x588a, NumberType.UINT_8, 1d / 128, 0));
        ld(LiveDataRequest.BoostPressureActual, analog(0x4205, NumberType.UINT_16, 0.0829175263643265, 0));
        ld(LiveDataRequest.AccelerationPedalPos, analog(0x5814, NumberType.UINT_8, 100d / 0x100, 0));
        ld(LiveDataRequest.FuelLevel, analog(0x583b, NumberType.UINT_8, 1d, 0));
        ld(LiveDataRequest.AtmosphericPressure, analog(0x4201, NumberType.UINT_16, 0.0829175, 0));
        ld(LiveDataRequest.FuelPressureLowStage, analog(0x580a, NumberType.UINT_8, 30, 0d));
        ld(LiveDataRequest.TorqueActual, analog(0x58d0, NumberType.UINT_8, 2, 0d));
        ld(LiveDataRequest.TorqueExpected, analog(0x58cf, NumberType.UINT_8, 2, 0));
        // Raw 128 gives 100 * 128/128 - 100 = 0, and raw 0 gives -100, so the range is centred on
        // zero.
        ld(LiveDataRequest.LambdaIntegrator1, analog(0x5806, NumberType.UINT_8, 100d / 0x80, -100));
        ld(LiveDataRequest.LambdaIntegrator2, analog(0x5808, NumberType.UINT_8, 100d / 0x80, -100));
        ld(LiveDataRequest.LambdaAdaptionOffsetBank1, analog(0x5a83, NumberType.SINT_16, 0.021194780245423317, 0));
        ld(LiveDataRequest.LambdaAdaptionOffsetBank2, analog(0x5a84, NumberType.SINT_16, 0.021194780245423317, 0));
        ld(LiveDataRequest.LambdaAdaptionMultiplicationBank1, analog(0x5a85, NumberType.SINT_16, 100d / 0x10000, 0));
        ld(LiveDataRequest.LambdaAdaptionMultiplicationBank2, analog(0x5a86, NumberType.SINT_16, 100d / 0x10000, 0));
        ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank1, analog(0x5a89, NumberType.SINT_16, 100d / 0x10000, 0));
        ld(LiveDataRequest.MixtureMultiplicativeAdaptionBank2, analog(0x5a8a, NumberType.SINT_16, 100d / 0x10000, 0));
        ld(LiveDataRequest.MixtureAdditiveAdaptionMgBank1, analog(0x5a8d, NumberType.SINT_16, 0.0211947802454233, 0));
        ld(LiveDataRequest.MixtureAdditiveAdaptionMgBank2, analog(0x5a8e, NumberType.SINT_16, 0.0211947802454233, 0));
        ld(LiveDataRequest.LambdaVoltage1, analog(0x5845, NumberType.UINT_8, 0.01953125, 0));
        ld(LiveDataRequest.LambdaVoltage2, analog(0x5848, NumberType.UINT_8, 0.01953125, 0));
        ld(LiveDataRequest.LambdaVoltageAfterCat1, analog(0x5849, NumberType.UINT_8, 0.01953125, 0));
        ld(LiveDataRequest.LambdaVoltageAfterCat2, analog(0x584b, NumberType.UINT_8, 0.01953125, 0));
        // Raw 36000 times this factor gives 1.0.
        ld(LiveDataRequest.OperatingHoursCounter, analog(0x5ab4, NumberType.UINT_32, 2.77777780866018e-05, 0));
        ld(LiveDataRequest.DisaActuator, analog(0x4610, NumberType.UINT_16, 0.003051757, 0));
        ld(LiveDataRequest.ThrottleBodyPosition, analog(0x4600, NumberType.UINT_16, 0.007294, 0));
        ld(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x4601, NumberType.UINT_16, 0.007294, 0));
        ld(LiveDataRequest.OilLevel, analog(0x4409, NumberType.UINT_8, 0.29411764705882354, 0));
        ld(LiveDataRequest.OilLevelShortTerm, analog(0x440f, NumberType.UINT_8, 0.29411764705882354, 0));
        ld(LiveDataRequest.OilLevelLongTerm, analog(0x5865, NumberType.UINT_8, 0.29411764705882354, 0));
        ld(LiveDataRequest.IntakeAbsolutePressure, analog(0x4202, NumberType.UINT_16, 0.0829175264, 0));
        ld(LiveDataRequest.IntakeAbsolutePressure2, analog(0x580b, NumberType.UINT_8, 10, 0));
        ld(LiveDataRequest.WaterPumpRotationSpeed, analog(0x4305, NumberType.UINT_8, 1d, 0));
        ld(LiveDataRequest.TransmissionActualGear, analog(0x5881, NumberType.UINT_8, 1d, 0));
        ld(LiveDataRequest.ElectricFanPwm, analog(0x587f, NumberType.UINT_8, 100d / 256, 0));
        ld(LiveDataRequest.ThermostatPwm, analog(0x5a74, NumberType.UINT_16, 100d / 0x10000, 0));

        // All six cylinder readings send this same fixed command and differ only in the spec's
        // second argument (6, 14, 10, 16, 8, 12). That argument does not follow cylinder order, so
        // check it before reordering.
        ld(LiveDataRequest.Cylinder1Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 6, 0.0012207403790398877, 0));
        ld(LiveDataRequest.Cylinder2Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 14, 0.0012207403790398877, 0));
        ld(LiveDataRequest.Cylinder3Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 10, 0.0012207403790398877, 0));
        ld(LiveDataRequest.Cylinder4Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 16, 0.0012207403790398877, 0));
        ld(LiveDataRequest.Cylinder5Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 8, 0.0012207403790398877, 0));
        ld(LiveDataRequest.Cylinder6Adj, "83 12 F1 22 40 03", new AnalogValueSpec(NumberType.SINT_16, 12, 0.0012207403790398877, 0));
    }

    /**
     * Builds the request from the spec's own address and raw width. For example, Rpm formats
     * 0x4807 with 2.
     */
    private static final void ld(LiveDataRequest req, LiveDataSpecification spec) {
        CD_CMDS.put(req, new LiveDataCommand(req,
                LD_REQ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * Uses the command string as given, for specs that carry no address.
     */
    private static final void ld(LiveDataRequest req, String command, LiveDataSpecification spec) {
        CD_CMDS.put(req, new LiveDataCommand(req, command, spec));
    }

    /**
     * Returns the shared static map itself, so a caller that changes it changes it for every
     * instance.
     */
    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    /**
     * Public and mutable. The next static block fills it, and each instance reads it once through
     * toChoice when it builds ENGINE_ADAPT_SPEC.
     */
    public static Map<EngineAdaptation, Integer> ADAPTATION_PARAMS = new HashMap<>();

    static {
        // Each value sets exactly one bit of a 24-bit word. For example, toInt(4,0,0) = 0x040000,
        // toInt(0,1,0) = 0x000100 and toInt(0,0,4) = 4.
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LAMBDA_SENSORS, toInt(4, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_INTAKE_MANIFOLD_MODEL, toInt(16, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_THROTTLE, toInt(32, 0, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LOAD_CONTROL, toInt(0, 1, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_SECONDARY_AIR, toInt(0, 4, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_OCTANE_NUMBER, toInt(0, 32, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_LEARNED_VARIANTS, toInt(0, 64, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_VVT, toInt(0, 128, 0));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_VANOS, toInt(0, 0, 1));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_SEGMENT_TIME, toInt(0, 0, 2));
        ADAPTATION_PARAMS.put(EngineAdaptation.ADAPT_COMBUSTION_CONTROL, toInt(0, 0, 4));
    }

    /**
     * Maps each packed value to its adaptation's description. The choices are added in HashMap
     * iteration order, not in the order they were put.
     */
    private static ChoiceDataFormatter toChoice(Map<EngineAdaptation, Integer> params) {
        ChoiceDataFormatter.Builder builder = new ChoiceDataFormatter.Builder();
        for (Map.Entry<EngineAdaptation, Integer> param : params.entrySet()) {
            builder.add(param.getValue(), param.getKey().getDescription());
        }
        return builder.build();
    }

    // Packs three bytes into one int, most significant byte first.
    private static int toInt(int b2, int b1, int b0) {
        // For example, toInt(0,128,0) = 0x8000. Inputs are not masked, so a byte above 255 would
        // spill into the next byte.
        return (b2 << 16) | (b1 << 8) | b0;
    }

    @Override
    public boolean hasDpf() {
        return false;
    }

    @Override
    public boolean hasNox() {
        return false;
    }

    /**
     * Needs no parameters: it holds one fixed command.
     */
    final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            new byte[][] { HexString.toBytes("85 12 F1 31 30 00 10 00") });

    /**
     * Per-instance field built from the static map, which is already filled because static
     * initializers finish before any instance is created.
     */
    private final LiveDataSpecification ENGINE_ADAPT_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1d, 0,
            toChoice(ADAPTATION_PARAMS));

    /**
     * The address argument is 0 because ADAPT_RESET_TMPL has no address slot. The allowed range 0
     * to 0x800000 covers every packed value, the largest being 0x200000 for the throttle.
     */
    final JobRequest SF_ENGINE_ADAPT_RESET_1 =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_ADAPT_RESET_1, ADAPT_RESET_TMPL, 0)
                    .addParam(new JobParameter(AdaptationRequest.EngineAdaptation, ENGINE_ADAPT_SPEC,
                            0d, 0x800000, 0d))
                    .build();

    /**
     * The requested percentage runs from 10 to 90 in steps of 10 and is scaled by
     * ENGINE_FAN_CTRL_SPEC. After 20000 ms the end command for the same address is set to run as
     * clean-up. ElectricFanPwm is attached as the related reading.
     */
    private final JobRequest SF_ENGINE_FAN_CTRL =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_1_TMPL,
                    ENGINE_FAN_CTRL_SPEC.getAddr()).addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct,
                            ENGINE_FAN_CTRL_SPEC, 10d, 90d, 10d)).cleanUpCmd(
                                    COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr())).addRelatedDataRequests(
                                            LiveDataRequest.ElectricFanPwm).setCleanUpAfterMs(20 * 1000).cleanOmissionAllowed(true).build();

    /**
     * Same pattern as the fan job, with the throttle address and ThrottleBodyPosition as the
     * related reading.
     */
    private final JobRequest THROTTLE_BODY_CTRL =
            new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_1_TMPL,
                    THROTTLE_BODY_CTRL_SPEC.getAddr()).addParam(new JobParameter(
                            AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CTRL_SPEC, 10d, 90d, 10d)).cleanUpCmd(
                                    COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CTRL_SPEC.getAddr())).addRelatedDataRequests(
                                            LiveDataRequest.ThrottleBodyPosition).setCleanUpAfterMs(20 * 1000).cleanOmissionAllowed(true).build();

    /**
     * Two-choice spec that turns the deactivation and activation values into their descriptions.
     */
    private final LiveDataSpecification ACTIVATION_STATUS_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1d, 0,
            new ChoiceDataFormatter.Builder().add(ComponentActivationEnum.DEACTIVATION.getVal(),
                    ComponentActivationEnum.DEACTIVATION.getDescription()).add(
                            ComponentActivationEnum.ACTIVATION.getVal(), ComponentActivationEnum.ACTIVATION.getDescription()).build());

    /**
     * The parameter range 0 to 1 with this spec limits the request to the two activation choices,
     * and the address comes from DISA1_CTRL_SPEC.
     */
    private final JobRequest DISA1_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA1_CONTROL, COMP_CTRL_1_TMPL,
            DISA1_CTRL_SPEC.getAddr()).addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0d,
                    1d, 0d)).cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA1_CTRL_SPEC.getAddr())).addRelatedDataRequests(
                            LiveDataRequest.DisaActuator).setCleanUpAfterMs(20 * 1000).cleanOmissionAllowed(true).build();

    /**
     * Same as DISA1_CTRL with the DISA2 address. Both DISA jobs report the same DisaActuator
     * reading.
     */
    private final JobRequest DISA2_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_DISA2_CONTROL, COMP_CTRL_1_TMPL,
            DISA2_CTRL_SPEC.getAddr()).addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ACTIVATION_STATUS_SPEC, 0d,
                    1d, 0d)).cleanUpCmd(COMP_CTRL_END_TMPL.format(DISA2_CTRL_SPEC.getAddr())).addRelatedDataRequests(
                            LiveDataRequest.DisaActuator).setCleanUpAfterMs(20 * 1000).cleanOmissionAllowed(true).build();

    /**
     * Instance field initializers run after super(adapter) and before the registration calls, so
     * every job field is already built when it is registered.
     */
    public MSV70(CarAdapter adapter) {
        super(adapter);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(THROTTLE_BODY_CTRL);
        registerServiceFunction(DISA1_CTRL);
        registerServiceFunction(DISA2_CTRL);
    }

}
