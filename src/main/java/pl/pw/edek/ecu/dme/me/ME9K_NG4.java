/*
 * Describes an engine control unit whose live data comes from a few fixed request strings. Each
 * entry in CD_CMDS pairs a request with one whole command and a spec, so several readings share
 * one command. The static block fills CD_CMDS and ADAPTATIONS_1 at class load. Instance fields
 * then build a choice list from ADAPTATIONS_1 and an adaptation-reset job on it, and the
 * constructor adds a pump control job and registers both. Injector adjustment reads are routed to
 * the series path.
 */
package pl.pw.edek.ecu.dme.me;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.petrol.N42PetrolEngine;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.ChoiceDataFormatter;
import pl.pw.edek.interf.livedata.ChoiceValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.CompositeLiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;

public class ME9K_NG4
        extends MotorEcu
        implements N42PetrolEngine {

    private static final String INJ_REQ = "83 12 F1 22 40 03";
    /**
     * Sent unchanged: nothing is formatted into these strings, and entries that share one differ
     * only in their spec's int argument.
     */
    private static final String LIVE_DATA_REQ_1 = "83 12 F1 22 40 00";
    private static final String LIVE_DATA_REQ_2 = "83 12 F1 22 40 0E";
    private static final String LIVE_DATA_REQ_3 = "83 12 F1 22 40 04";
    private static final String LIVE_DATA_REQ_4 = "83 12 F1 22 40 0D";
    private static final String LIVE_DATA_REQ_5 = "83 12 F1 22 40 03";
    private static final String LIVE_DATA_REQ_6 = "83 12 F1 30 48 01";
    private static final String LIVE_DATA_REQ_7 = "83 12 F1 30 45 01";
    private static final int OFST = -1;
    private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();

    /**
     * The three B placeholders are filled from the reset job's parameter; the job is built with
     * address 0.
     */
    private static final CommandTemplate ADAPT_1_RESET_TMPL = new CommandTemplate("85 12 F1 31 30 {B2} {B1} {B0}");
    private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("84 12 F1 30 {A0} 07 {B0}");
    private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("83 12 F1 30 {A0} 00");

    /**
     * Assigned in the static block, not at its declaration, so it is null until class
     * initialization ends.
     */
    public static Map<MotorEcu.EngineAdaptation, Integer> ADAPTATIONS_1;

    private static final LiveDataSpecification PRE_SUPPLY_PUMP_SPEC = new AnalogValueSpec(0xc6, NumberType.UINT_8,
            6, 0.39215686274509803, 0.0);

    /**
     * An instance field, so its initializer runs on each construction, after the static block has
     * filled ADAPTATIONS_1; as a static field here it would run before that block and pass null to
     * toChoice.
     */
    private final LiveDataSpecification ENGINE_ADAPT_1_SPEC = new ChoiceValueSpec(NumberType.UINT_32, 0, 1.0, 0.0,
            toChoice(ADAPTATIONS_1));

    /**
     * A field initializer, so it exists before the constructor body registers it; the choice
     * spec's codes, 0x10000 (65536) and 0xc0000 (786432), both lie below the 0x800000 given to the
     * parameter.
     */
    private final JobRequest SF_ENGINE_ADAPT_RESET_1 = new ParametrizedJobRequest.Builder(Ecu.JobRequestType
            .SF_ENGINE_ADAPT_RESET_1, ADAPT_1_RESET_TMPL, 0)
            .addParam(new JobParameter(Ecu.AdaptationRequest.EngineAdaptation,
                    ENGINE_ADAPT_1_SPEC, 0.0, 0x800000, 0.0))
            .build();

    private final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;

    static {
        // Entries using LIVE_DATA_REQ_1 come from one reply; each is told apart only by its spec's
        // int.
        ld(MotorEcu.LiveDataRequest.BatteryVoltage, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x1c, 0.095, 0.0));
        ld(MotorEcu.LiveDataRequest.CoolantTemperature, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x15, 0.75, -48.0));
        ld(MotorEcu.LiveDataRequest.CoolerOutletTemperature, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x1b, 0.75, -48.0));
        ld(MotorEcu.LiveDataRequest.Rpm, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_16, 0x0d, 0.25, 0.0));
        ld(MotorEcu.LiveDataRequest.AirIntakeTemperature, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x14, 0.75D, -48.0D));
        ld(MotorEcu.LiveDataRequest.AirAmbientTemperature, LIVE_DATA_REQ_2, new AnalogValueSpec(NumberType.UINT_8, 0x10, 0.75D, -48.0D));
        ld(MotorEcu.LiveDataRequest.AirMassKgh, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_16, 0x18, 0.1, 0.0));
        ld(MotorEcu.LiveDataRequest.VehicleSpeed, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x0c, 1.25, 0.0));
        ld(MotorEcu.LiveDataRequest.Lambda1, LIVE_DATA_REQ_3, new AnalogValueSpec(NumberType.UINT_16, 0x14, 0.00024414, 0.0));
        ld(MotorEcu.LiveDataRequest.Lambda2, LIVE_DATA_REQ_3, new AnalogValueSpec(NumberType.UINT_16, 0x16, 0.00024414, 0.0));
        ld(MotorEcu.LiveDataRequest.AccelerationPedalPos, LIVE_DATA_REQ_4, new AnalogValueSpec(NumberType.UINT_16, 0x16, 0.0015259, 0.0));
        ld(MotorEcu.LiveDataRequest.AccelerationPedalVoltage, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_16, 0x1d, 0.0048828, 0.0));
        ld(MotorEcu.LiveDataRequest.ThrottleBodyPosition, LIVE_DATA_REQ_1, new AnalogValueSpec(NumberType.UINT_8, 0x17, 0.39216, 0.0));
        ld(MotorEcu.LiveDataRequest.LambdaVoltage1, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.UINT_16, 0x17, 0.0048818, 0.0));
        ld(MotorEcu.LiveDataRequest.LambdaVoltage2, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.UINT_16, 0x19, 0.0048818, 0.0));
        // The two after-cat voltages use different requests but the same int, 4, since each comes
        // from its own reply.
        ld(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat1, LIVE_DATA_REQ_6, new AnalogValueSpec(NumberType.UINT_16, 4, 0.0048818, 0.0));
        ld(MotorEcu.LiveDataRequest.LambdaVoltageAfterCat2, LIVE_DATA_REQ_7, new AnalogValueSpec(NumberType.UINT_16, 4, 0.0048818, 0.0));
        // Cylinder adjustments sit at 0x06, 0x08, 0x0a and 0x0c, two apart, matching the two-byte
        // width of SINT_16.
        ld(MotorEcu.LiveDataRequest.Cylinder1Adj, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.SINT_16, 0x06, 0.0027756, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder2Adj, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.SINT_16, 0x08, 0.0027756, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder3Adj, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.SINT_16, 0x0a, 0.0027756, 0.0));
        ld(MotorEcu.LiveDataRequest.Cylinder4Adj, LIVE_DATA_REQ_5, new AnalogValueSpec(NumberType.SINT_16, 0x0c, 0.0027756, 0.0));
        ADAPTATIONS_1 = new HashMap<>();
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_IDLE_SPEED, 0x10000);
        ADAPTATIONS_1.put(MotorEcu.EngineAdaptation.ADAPT_LAMBDA_SENSORS, 0xc0000);
    }

    /**
     * Stores the command string as given; a repeated request key replaces the earlier entry.
     */
    private static void ld(MotorEcu.LiveDataRequest ldr, String cmd, LiveDataSpecification lds) {
        CD_CMDS.put(ldr, new LiveDataCommand(ldr, cmd, lds));
    }

    /**
     * super(adapter) runs first, then the instance field initializers, then this body, so both
     * jobs exist when registered.
     */
    public ME9K_NG4(CarAdapter adapter) {
        super(adapter);
        // Built in the constructor; the end command is preformatted for the pump spec's address,
        // and 60000 ms is 60 s.
        SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType
                .SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_PUMP_SPEC.getAddr())
                .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                        PRE_SUPPLY_PUMP_SPEC, 10.0, 100.0, 100.0))
                .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_PUMP_SPEC.getAddr()))
                .setCleanUpAfterMs(60000)
                .build();
        registerServiceFunction(SF_ENGINE_ADAPT_RESET_1);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        return CD_CMDS;
    }

    @Override
    protected CompositeLiveDataResponse injectorsAdjustmentsInParallel(List<EcuDataParameter> parameters)
            throws IOException, EcuException {
        // Delegates to the series variant, so a parallel request on this unit reads injector
        // adjustments in series.
        return injectorsAdjustmentsInSeries(parameters);
    }

    /**
     * Adds one option per entry, with the code as value and the adaptation's description as label;
     * HashMap iteration gives no set order, and an empty map yields a formatter with no options.
     */
    private static ChoiceDataFormatter toChoice(Map<MotorEcu.EngineAdaptation, Integer> map) {
        ChoiceDataFormatter.Builder builder = new ChoiceDataFormatter.Builder();
        for (Map.Entry<MotorEcu.EngineAdaptation, Integer> e : map.entrySet()) {
            builder.add(e.getValue(), e.getKey().getDescription());
        }
        return builder.build();
    }
}
