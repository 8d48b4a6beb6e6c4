/*
 * Describes one diesel engine control unit to the diagnostic layer through a table of live-data
 * read commands, adaptation reads, service functions that write adaptations or drive actuators,
 * and a few DPF jobs built from fixed byte commands. The static block fills the shared CD_CMDS map
 * once, when the class is loaded. For each instance, the field initializers build the JobRequest
 * objects in textual order, and two initializer blocks then hand them to the parent through
 * registerServiceFunction and registerAdaptationRequest. execute passes every job type except
 * SF_MAF_ADAPTATIONS_RESET to the parent. That one type is handled here: the adaptation block is
 * read first, and one byte of the reset command is patched from the reply.
 */
package pl.pw.edek.ecu.dde.f.d7x;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.B57DieselEngine;
import pl.pw.edek.interf.DpfStatusJobResult;
import pl.pw.edek.interf.JobParameter;
import pl.pw.edek.interf.JobRequest;
import pl.pw.edek.interf.JobResult;
import pl.pw.edek.interf.JobStatus;
import pl.pw.edek.interf.ParametrizedJobRequest;
import pl.pw.edek.interf.ResponseStatus;
import pl.pw.edek.interf.ecu.Ecu;
import pl.pw.edek.interf.ecu.EcuDataParameter;
import pl.pw.edek.interf.ecu.EcuException;
import pl.pw.edek.interf.ecu.FSeriesErrorMemoryHandler;
import pl.pw.edek.interf.ecu.MotorEcu;
import pl.pw.edek.interf.ecu.MotorEcuDiesel;
import pl.pw.edek.interf.ecu.cbs.FSeriesCbsHandler;
import pl.pw.edek.interf.ecu.pm.FSeriesPmHandler;
import pl.pw.edek.interf.livedata.AnalogValueSpec;
import pl.pw.edek.interf.livedata.BooleanValueSpec;
import pl.pw.edek.interf.livedata.CommandTemplate;
import pl.pw.edek.interf.livedata.ImaFormatter;
import pl.pw.edek.interf.livedata.LiveDataCommand;
import pl.pw.edek.interf.livedata.LiveDataResponse;
import pl.pw.edek.interf.livedata.LiveDataSpecification;
import pl.pw.edek.interf.livedata.NumberType;
import pl.pw.edek.interf.livedata.StringValueSpec;

/**
 * Only the protocol hooks below are overridden. The rest of the behaviour comes from
 * MotorEcuDiesel and the listed interfaces, so this class is mostly data.
 */
public class D70BX7A0 extends MotorEcuDiesel implements B57DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler, FSeriesPmHandler {

    /**
     * Reply position where every spec built through analog() starts reading, as do most specs
     * declared below. getEcuLiveDataOffset returns the same value, so callers and the table agree.
     * Changing it shifts every such read at once, while specs with literal positions (8, 10, 15,
     * 0) stay where they are.
     */
    private static final int DATA_OFFSET = 6;
    /**
     * Read command for live data. registerLiveData formats it with a spec's address and the byte
     * count of its raw type. For example, Rpm is UINT_16 at 0x5955, so the template is formatted
     * with 0x5955 and 2. It is protected so that subclasses can build more reads from it.
     */
    protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate("88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}");
    /**
     * Handed to the parent through getAdaptationReadTemplate. It has the same text as
     * IMA_READ_TMPL, so both kinds of read go out in the same form.
     */
    private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    // Adaptations
    private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}");
    /**
     * Same shape as ADAPT_PROG_TMPL above, differing only in the fixed byte before the value. The
     * EGR and idle-speed jobs add it as a second template after ADAPT_PROG_TMPL.
     */
    private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}");
    /**
     * Carries two 2-byte fields, B and C, after the address. The DPF pressure-sensor job uses it
     * so that both sensor values go out in one write to a single address.
     */
    private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
    // COMPONENT CONTROL TEMPLATES
    protected static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");

    // address, requested value 2 bytes, time 1 byte
    protected static final CommandTemplate COMP_CTRL_TIME_TMPL = new CommandTemplate("87 12 F1 2F {A1} {A0} 03 {B1} {B0} {C0}");
    /**
     * Takes an address only. It is the cleanup command of each actuator job, so it must be
     * formatted with the same address that the job's control template uses, or the wrong component
     * would be released.
     */
    protected static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");
    // IMA
    private static final CommandTemplate IMA_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
    private static final CommandTemplate IMA_PROG_TMPL = new CommandTemplate("");
    /**
     * Long fixed-length command with only two one-byte placeholders. SF_ADAPT_RST_LAMBDA_SENS
     * formats it four times.
     */
    private static final CommandTemplate LSU_PROG_TMPL = new CommandTemplate("80 12 F1 89 2E 5F {A0} {B0} 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

    /**
     * Class-wide map from request to a read command built ahead of time. The static block fills it
     * once, and getEcuLiveDataCommands hands it out directly, so every instance shares it. A
     * HashMap keeps one value per key, so registering the same request twice would keep only the
     * later command.
     */
    protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

    static {
        // Static initializers run in textual order. This block must therefore stay below
        // LIVE_READ_TMPL and CD_CMDS; moved above them, it would hit null fields during class
        // loading. Each entry gives an address, a raw type, and the factor and offset that
        // analog() passes to AnalogValueSpec.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryVoltageIbs, analog(0x428D, NumberType.UINT_16, 0.00025, 6));
        registerLiveData(MotorEcu.LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 0.5, 0));
        // A UINT_32 entry, so its read command is formatted with a byte count of 4 instead of 2.
        registerLiveData(MotorEcu.LiveDataRequest.Mileage, analog(0x46B1, NumberType.UINT_32, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.CoolantTempBeforeEgrCooler, analog(0x461E, NumberType.UINT_8, 0.784314, -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassActual, analog(0x47DD, NumberType.UINT_16, 0.038911, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassKgh, analog(0x47DC, NumberType.UINT_16, 0.1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.15259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BoostPressureExpected, analog(0x42C8, NumberType.UINT_16, 0.091554, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.076295, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2, NumberType.UINT_16, 0.031281, -50));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempDpf, analog(0x44EF, NumberType.UINT_16, 0.031281, -50));
        registerLiveData(MotorEcu.LiveDataRequest.NOxConcentration1, analog(0x450A, NumberType.UINT_16, 0.032044, -100));
        registerLiveData(MotorEcu.LiveDataRequest.NOxConcentration2, analog(0x4508, NumberType.UINT_16, 0.032044, -100));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfSootMass, analog(0x44BE, NumberType.UINT_16, 0.015259, 0));
        // The four DPF flags use BooleanValueSpec. Each has its own matcher: listed values, bit
        // masks, a range, or a byte test. The raw type still fixes the byte count written into the
        // read command, for example 4 for the UINT_32 regeneration-active flag.
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationRequested,
                new BooleanValueSpec(0x44BB, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.multipleMatch(0x04, 0x05, 0x06)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationActive,
                new BooleanValueSpec(0x467E, NumberType.UINT_32, DATA_OFFSET, BooleanValueSpec.maskMatch(0x2, 0x8, 0x10)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationLocked,
                new BooleanValueSpec(0x44C2, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.rangeMatch(0x1, 0xFF)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfRegenerationInterrupted,
                new BooleanValueSpec(0x44C0, NumberType.UINT_16, DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0)));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC, NumberType.UINT_16, 0.045777d, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8, NumberType.UINT_16, 0.045777d, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressure, analog(0x44FA, NumberType.UINT_16, 0.045777d, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC, NumberType.UINT_16, 0.030518d, -1000));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 0.1d, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustPressureBeforeTurbine, analog(0x4514, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, NumberType.UINT_32, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417, -100));
        registerLiveData(MotorEcu.LiveDataRequest.OilPressureActual, analog(0x42BC, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilPressureExpected, analog(0x42BA, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda1, analog(0x4AF4, NumberType.UINT_16, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.Lambda2, analog(0x4AF5, NumberType.UINT_16, 0.001, 0));
        registerLiveData(MotorEcu.LiveDataRequest.AirTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50));
        registerLiveData(MotorEcu.LiveDataRequest.AirAmbientTemperature, analog(0x50A6, NumberType.UINT_16, 0.1, -273.14));
        registerLiveData(MotorEcu.LiveDataRequest.AirIntakeTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));
        // Registered with the same address and scaling as AirIntakeTemperature, so both requests
        // send the same command and report the same reading.
        registerLiveData(MotorEcu.LiveDataRequest.AirChargedTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));
        registerLiveData(MotorEcu.LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.004608, -102));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerActuatorPosition, analog(0x4CC6, NumberType.UINT_16, 0.004578, -100));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerLowPressureActuator, analog(0x4CDD, NumberType.UINT_16, 0.006104, -200));
        registerLiveData(MotorEcu.LiveDataRequest.TurbochargerHighPressureActuator, analog(0x4CE0, NumberType.UINT_8, 0.8, -102));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.006104, -200));
        registerLiveData(MotorEcu.LiveDataRequest.EgrActuatorPosition, analog(0x4C97, NumberType.UINT_16, 0.00457771, -100));
        registerLiveData(MotorEcu.LiveDataRequest.SwirlFlapsActuator, analog(0x48D6, NumberType.UINT_16, 0.006104, -200));

        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 0.01, -50));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPressureLowStage, analog(0x43B0, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelPumpPwm, analog(0x46A5, NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16, 0.1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.BatteryStateOfCharge, analog(0x4285, NumberType.UINT_16, 0.003052, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484D, NumberType.UINT_16, 0.016022, -50));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionOilTemp, analog(0x4F7B, NumberType.UINT_8, 1, -40));
        registerLiveData(MotorEcu.LiveDataRequest.AccelerationPedalPos, analog(0x4236, NumberType.UINT_16, 0.012207, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainDuration, analog(0x4585, NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionPreDuration, analog(0x4586, NumberType.UINT_16, 0.038148, 0));
        registerLiveData(MotorEcu.LiveDataRequest.InjectionMainStartAngle, analog(0x45A2, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.000122, 0));
        registerLiveData(MotorEcu.LiveDataRequest.LambdaVoltage2, analog(0x5227, NumberType.UINT_16, 0.000122, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907, 0));
        // atmospheric pressure
        registerLiveData(MotorEcu.LiveDataRequest.AtmosphericPressure, analog(0x4CF0, NumberType.UINT_16, 0.030518, 0));
        registerLiveData(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891, 0));
        // The only entry with a negative factor, paired with a positive offset. Both are passed to
        // AnalogValueSpec unchanged.
        registerLiveData(MotorEcu.LiveDataRequest.BatteryCurrent, analog(0x4286, NumberType.UINT_16, -0.08, 200));
        registerLiveData(MotorEcu.LiveDataRequest.GeneratorCurrent, analog(0x4290, NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueActual, analog(0x48A5, NumberType.UINT_16, 0.114443, -2500));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalActual, analog(0x47A1, NumberType.UINT_16, 0.114443, -2500));
        registerLiveData(MotorEcu.LiveDataRequest.TorqueInternalExpected, analog(0x48A4, NumberType.UINT_16, 0.114443, -2500));
        // The factor is written as 1.0 / 3600.0, which is double division. The integer form 1 /
        // 3600 would truncate to zero and make every reading zero.
        registerLiveData(MotorEcu.LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, NumberType.UINT_32, 1.0 / 3600.0, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPosition, analog(0x5245, NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524C, NumberType.UINT_8, 0.392157, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelShortTerm, analog(0x4523, NumberType.UINT_8, 0.292969, 0));
        registerLiveData(MotorEcu.LiveDataRequest.OilLevelLongTerm, analog(0x4521, NumberType.UINT_8, 0.292969, 0));
        registerLiveData(MotorEcu.LiveDataRequest.TransmissionActualGear, analog(0x4F7A, NumberType.UINT_8, 1, 0));
        registerLiveData(MotorEcu.LiveDataRequest.ElectricFanPwm, analog(0x4A98, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.FuelQuantityControlValve, analog(0x4298, NumberType.UINT_16, 0.001526, 0));
        registerLiveData(MotorEcu.LiveDataRequest.RailPressureValveControl, analog(0x432F, NumberType.UINT_16, 0.001526, 0));
        // Six consecutive addresses, 0x5570 to 0x5575, one per cylinder, all with the same type
        // and scaling.
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574, NumberType.UINT_16, 0.003052, -100));
        registerLiveData(MotorEcu.LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575, NumberType.UINT_16, 0.003052, -100));

    }

    /**
     * Builds each read command once at class load, from the spec's address and
     * getRawDataType().getNoOfBytes(), and stores it in CD_CMDS under the request. Later reads
     * reuse this command instead of formatting it again.
     */
    private static final void registerLiveData(MotorEcu.LiveDataRequest requested, LiveDataSpecification spec) {
        CD_CMDS.put(requested, new LiveDataCommand(requested,
                LIVE_READ_TMPL.format(spec.getAddr(), spec.getRawDataType().getNoOfBytes()), spec));
    }

    /**
     * Fixes the data position at DATA_OFFSET, so that table entries only need an address, type,
     * factor and offset.
     */
    private static AnalogValueSpec analog(int addr, NumberType type, double factor, double offset) {
        return new AnalogValueSpec(addr, type, DATA_OFFSET, factor, offset);
    }

    /**
     * Shared by the EgrAdaptation read and the parameter of SF_EGR_ADAPTATIONS_SET, so the value
     * written and the value read back use one address and one scaling. The type is signed 16-bit,
     * and the factor 0.0001220703125 is exactly 1/8192.
     */
    private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, NumberType.SINT_16, DATA_OFFSET, 0.0001220703125, 0.0);

    /**
     * Used both as the IdleSpeedAdjustment read and as the parameter of SF_IDLE_SPEED_ADJUST,
     * whose address also comes from getAddr() here.
     */
    private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, NumberType.SINT_16, DATA_OFFSET, 0.5, 0.0);
    /**
     * Each control spec supplies the address for its component control job, the scaling for that
     * job's parameter, and the address of its cleanup command. Changing the address here therefore
     * moves the control and its release together.
     */
    private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    /**
     * Also registered as the PreSupplyFuelPumpRateRequested adaptation read, so the requested rate
     * can be read back from the same address that SF_PRE_SUPPLY_PUMP_CTRL writes.
     */
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC = new AnalogValueSpec(0x60FF, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
    private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
    private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);

    /**
     * Used by SF_THROTTLE_BODY_CTRL for the control address, its parameter and its cleanup.
     */
    private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);

    /**
     * Both DPF sensor specs point at 0x5FAE. Sensor 2 reads at DATA_OFFSET + 2 = 8, right after
     * sensor 1's 16-bit value at 6, so one reply holds both.
     */
    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET, 1.0, 0.0);

    protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET + 2, 1.0, 0.0);

    /**
     * Fixed command with no parameters, registered as a service function below. It is an instance
     * field, so each instance builds its own JobRequest.
     */
    final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET) //
            .addCmd(HexString
                    .toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
            .build();
    /**
     * One fixed command, built with the constructor rather than the builder and carrying no
     * related data requests.
     */
    private final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
            new byte[][] {HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

    // SF MAF ADJUST
    final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6,
            HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00"))
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationIdle)
            .addRelatedDataRequests(Ecu.AdaptationRequest.MafAdaptationLoad).build();
    // SF EGR RATE ADJUST
    final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET,
            ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())//
            .addTemplate(ADAPT_SET_TMPL).addRelatedDataRequests(Ecu.AdaptationRequest.EgrAdaptation)//
            .addParam(new JobParameter(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1.0, 1.5, 0.0))//
            .minResponseLength(6) //
            .build();
    // SF IDLE SPEED ADJUST
    private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST,
            ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())//
            .addTemplate(ADAPT_SET_TMPL)//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IdleSpeedAdjustment)//
            .addParam(new JobParameter(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10.0, 100.0, 0.0))//
            .minResponseLength(4).build();

    /**
     * Address 0x60AF appears twice, in the builder and in the cleanup command, so both literals
     * must change together. The parameter uses COMP_CTRL_STATUS_SPEC, which comes from a supertype
     * because it is not declared here. Cleanup is set for 15,000 ms, and glow-plug power
     * consumption is listed as related data.
     */
    private final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL,
            COMP_CTRL_TMPL, 0x60AF)//
            .addParam(new JobParameter(Ecu.AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF))
            .setCleanUpAfterMs(15_000L).build();
    // SF TURBOCHARGER CONTROL
    final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(//
            Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            TURBO_ACTUATOR_CTRL_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.TurbochargerActuator)//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20_000L)
            .build();
    /**
     * Like the glow-plug job, this one repeats its address 0x60C3 in the cleanup command and uses
     * COMP_CTRL_STATUS_SPEC. It sets no cleanup delay, lists no related data, and allows the
     * cleanup to be omitted.
     */
    final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(//
            Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL,
            0x60C3)
            .addParam(new JobParameter(Ecu.AdaptationRequest.AirInletFlapActivationRequested,
                    COMP_CTRL_STATUS_SPEC, 0.0, 1.0, 0.0))
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
            .cleanOmissionAllowed(true)
            .build();
    /**
     * Address, parameter scaling and cleanup all come from EGR_ACTUATOR_CTRL_SPEC. The EgrActuator
     * live reading is listed as related data. No cleanup delay is set, unlike the 20,000 ms of the
     * turbo job.
     */
    final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL,
            EGR_ACTUATOR_CTRL_SPEC.getAddr())//
            .addParam(new JobParameter(
                    Ecu.AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5.0, 95.0, 5.0))//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.EgrActuator)//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
            .build();

    /**
     * Built the same way as the EGR actuator job: one spec for address, parameter and cleanup, the
     * SwirlFlapsActuator reading as related data, and no cleanup delay.
     */
    final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL,
            COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5.0, 95.0, 5.0))//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.SwirlFlapsActuator)//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
            .build();
    /**
     * The cleanup delay of 60,000 ms is the longest in this file. The actual pump rate is listed
     * as related data, and the requested rate is also registered as a readable adaptation.
     */
    final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL,
            COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested,
                    PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0.0, 250.0, 240.0))//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
            .setCleanUpAfterMs(60_000L)
            .build();

    /**
     * Spec without an address: a one-byte value at position 0 with factor 2.0. It is the second
     * parameter of the FPC pump job, whose COMP_CTRL_TIME_TMPL has the extra one-byte {C0} field.
     */
    private AnalogValueSpec PARAM_SPEC_CTRL_TIME = new AnalogValueSpec(NumberType.UINT_8, 0, 2.0, 0.0);

    /**
     * Instance fields initialize in textual order. This field must stay below PARAM_SPEC_CTRL_TIME
     * and above SF_PRE_SUPPLY_PUMP_FPC_CTRL, which reads it through toBuilder and sets
     * predefinedValue(30); reordered, either reference would be null.
     */
    private JobParameter PARAM_CTRL_TIME = new JobParameter(Ecu.AdaptationRequest.ControlRequestedDuration,
            PARAM_SPEC_CTRL_TIME, 0, 30, 30);

    // pre supply pump Fuel Pump Controller in percent
    private JobRequest SF_PRE_SUPPLY_PUMP_FPC_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_FPC_CTRL,
            COMP_CTRL_TIME_TMPL, PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequestedPct,
                    PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC, 0, 95, 50))//
            .addParam(PARAM_CTRL_TIME.toBuilder()//
                    .predefinedValue(30)//
                    .build())
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.PreSupplyFuelPumpRateActual)//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_FPC_PCT_REQ_SPEC.getAddr()))//
            .setCleanUpAfterMs(30_000L)//
            .build();
    /**
     * Uses the ControlValueRequestedPct key, as the fan and throttle jobs do. Each job still has
     * its own spec, address and cleanup command. Cleanup comes after 20,000 ms.
     */
    final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL,
            COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                    ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
            .setCleanUpAfterMs(20_000L)
            .build();

    /**
     * Cleanup comes after 20,000 ms and may be omitted. The fan PWM reading is listed as related
     * data.
     */
    final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL,
            COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                    ENGINE_FAN_CTRL_SPEC, 10, 90, 10))//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ElectricFanPwm)
            .setCleanUpAfterMs(20_000L)
            .cleanOmissionAllowed(true)
            .build();

    /**
     * Same pattern as the fan job: 20,000 ms cleanup that may be omitted, with the throttle
     * position reading as related data.
     */
    final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL,
            COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())//
            .addParam(new JobParameter(Ecu.AdaptationRequest.ControlValueRequestedPct,
                    THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))//
            .cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.ThrottleBodyPosition)
            .setCleanUpAfterMs(20_000L)
            .cleanOmissionAllowed(true)
            .build();

    // both DPF pressure sensor adaptations share one address
    final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
            Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
            ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressureMeasured)//
            .addRelatedDataRequests(MotorEcu.LiveDataRequest.DpfDiffPressure)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation)//
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation,
                    ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))//
            .addParam(new JobParameter(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation,
                    ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))//
            .minResponseLength(6)//
            .build();

    // IMA

    final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IMA_CODING,
            IMA_PROG_TMPL, 0)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA1)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA2)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA3)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA4)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA5)//
            .addRelatedDataRequests(Ecu.AdaptationRequest.IMA6)//
            .minResponseLength(4)//
            .build();

    /**
     * Four commands from LSU_PROG_TMPL: 0xD3 and 0xD7, each with 2 and then with 4, in that order.
     * delayMs(100) is set on the builder.
     */
    private final JobRequest SF_ADAPT_RST_LAMBDA_SENS = new JobRequest.Builder(Ecu.JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR)//
            .addCmd(LSU_PROG_TMPL.format(0xD3, 2))//
            .addCmd(LSU_PROG_TMPL.format(0xD7, 2))//
            .addCmd(LSU_PROG_TMPL.format(0xD3, 4))//
            .addCmd(LSU_PROG_TMPL.format(0xD7, 4))//
            .delayMs(100)
            .build();

    // REGISTER SERVICE FUNCTIONS
    {
        // Instance initializer blocks and field initializers run in textual order. This block must
        // stay after every JobRequest field it passes; above them, it would register nulls.
        registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
        registerServiceFunction(SF_BATTERY_REGISTRATION);
        registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
        registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
        registerServiceFunction(SF_IDLE_SPEED_ADJUST);

        // Component-control jobs follow. Each pairs a control template with a cleanup command
        // built from the same address.
        registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
        registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
        registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
        registerServiceFunction(SF_PRE_SUPPLY_PUMP_FPC_CTRL);
        registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
        registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);

        registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
        registerServiceFunction(SF_ENGINE_FAN_CTRL);
        registerServiceFunction(SF_THROTTLE_BODY_CTRL);

        // IMA coding is listed with IMA1 to IMA6 as related data, and the block below registers
        // those six as adaptation reads.
        registerServiceFunction(SF_IMA_CODES);
    }

    // REGISTER ADAPTIVE REQUESTS
    {
        // Both MAF adaptations read address 0x5FC5 and differ only by position, 8 for idle and 10
        // for load, so one reply carries both. The load entry passes its read command as text, the
        // same text that sfMafAdjustmentsReset sends.
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationIdle, new AnalogValueSpec(0x5FC5, NumberType.SINT_16, 8, 0.0001220703125, 0.0));
        registerAdaptationRequest(Ecu.AdaptationRequest.MafAdaptationLoad,
                "83 12 F1 22 5F C5", new AnalogValueSpec(0x5FC5, NumberType.SINT_16, 10, 0.0001220703125, 0.0));
        // EGR, idle speed and pre-supply pump reuse the specs of their service-function
        // parameters, so the value read and the value written agree in address and scaling.
        registerAdaptationRequest(Ecu.AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
        // The two sensors share one address and read positions 6 and 8, matching the two fields
        // that SF_DPF_PRS_SENS_ADAPT_SET writes.
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
        registerAdaptationRequest(Ecu.AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
        // IMA VALUES
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA1,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA1, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 6, new ImaFormatter())));
        // Each IMA entry, from IMA1 above onward, formats IMA_READ_TMPL with 0x5F90 and builds a
        // StringValueSpec with its own ImaFormatter. The second argument steps by eight (6, 14,
        // 22, 30, 38, 46), and the first of these equals DATA_OFFSET.
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA2,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA2, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 14, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA3,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA3, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 22, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA4,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA4, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 30, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA5,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA5, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 38, new ImaFormatter())));
        registerAdaptationRequest(Ecu.AdaptationRequest.IMA6,
                new LiveDataCommand(Ecu.AdaptationRequest.IMA6, IMA_READ_TMPL.format(0x5F90),
                        new StringValueSpec(0x5F90, 46, new ImaFormatter())));
    }

    /**
     * Gives the parent the adapter and a new FSeriesErrorMemoryHandler. Java runs the field
     * initializers and registration blocks of this class right after super returns, so jobs exist
     * before the constructor ends.
     */
    public D70BX7A0(CarAdapter adapter) {
        super(adapter, new FSeriesErrorMemoryHandler());
    }

    @Override
    protected CommandTemplate getAdaptationReadTemplate() {
        // Parent hook; it returns a static template, so all instances use the same read pattern.
        return ADAPT_READ_TMPL;
    }

    @Override
    protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
        // Returns the shared static map itself, so changes made through it reach every instance.
        return CD_CMDS;
    }

    /**
     * Sends one fixed read expecting 58 bytes and decodes a four-byte unsigned value at position
     * 15 with factor 0.001, labelled in km. Only the last-regeneration mileage is filled in.
     * Status is OK unless sendReceive throws, and the command and reply are kept in the result.
     */
    @Override
    public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
        byte[] cmd = HexString.toBytes("83 12 F1 22 5F B4");
        // A value at position 15 spans bytes 15 to 18, so it fits within the 58 requested.
        byte[] response = adapter.sendReceive(cmd, 58);
        // The spec has no address; it is used only to parse the reply that is already in hand.
        double val = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0.0).parse(response).getValue();
        LiveDataResponse ldr = new LiveDataResponse("Mileage on last successful regeneration", val, "km");
        DpfStatusJobResult rsp = new DpfStatusJobResult(JobStatus.OK,
                ResponseStatus.RESPONSE_OK,
                cmd,
                response);
        rsp.setLastRegMileage(ldr);
        return rsp;
    }

    /**
     * Sends one fixed command expecting a 4-byte reply. The result is built with JobStatus.OK and
     * RESPONSE_OK, and the reply is passed in as received.
     */
    @Override
    public JobResult dpfRegenRequest() throws IOException, EcuException {
        byte[] cmd = HexString
                .toBytes("80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
        byte[] response = adapter.sendReceive(cmd, 4);
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd,
                response);
    }

    @Override
    public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
        // Always throws. UnsupportedOperationException is unchecked, so callers that catch only
        // IOException or EcuException will see it propagate.
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] getInjAdjPrcStartCommand() {
        // Start command of the injector adjustment procedure, returned to the parent; it is paired
        // with getInjAdjPrcEndCommand below.
        return HexString.toBytes("85 12 F1 31 01 F0 55 00");
    }

    @Override
    protected byte[] getInjAdjPrcEndCommand() {
        // End command paired with the start command above.
        return HexString.toBytes("84 12 F1 31 02 F0 55");
    }

    @Override
    public int getEcuLiveDataOffset() {
        // Must equal the position used by the specs built through analog(), which is why it
        // returns DATA_OFFSET and not a separate value.
        return DATA_OFFSET;
    }

    @Override
    public JobResult execute(Ecu.JobRequestType type, double... params) throws IOException, EcuException {
        // This path ignores params, because the reset command takes its variable byte from a fresh
        // read instead.
        if (Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
            return sfMafAdjustmentsReset(getServiceFunction(type));
        }
        // Every other type, including the parametrized jobs registered above, is handled by the
        // parent.
        return super.execute(type, params);
    }

    /**
     * Reads the MAF adaptation block, copies the stored reset command, overwrites byte 8 of the
     * copy with byte 7 of the reply, and sends the result, expecting 6 bytes.
     */
    private JobResult sfMafAdjustmentsReset(JobRequest jr) throws IOException, EcuException {
        // read current values
        byte[] response = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"), 12);
        // keep the byte read at position 7 in the reset command
        byte cmd[] = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
        // Needs a reply of at least 8 bytes; a shorter one throws ArrayIndexOutOfBoundsException.
        // Writing into the copy leaves the stored command as built, so each run starts from the
        // same bytes.
        cmd[8] = response[7];
        // The reply to the write replaces the earlier read reply, and it is the one the result
        // carries.
        response = adapter.sendReceive(cmd, 6);
        // Status is OK unless one of the sendReceive calls throws.
        return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", cmd, response);
    }
}
