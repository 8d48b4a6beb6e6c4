/*
 * Describes one diesel engine controller to the framework inherited from MotorEcuDiesel. A static
 * table maps each live data request to an address, number type, scale and offset that are read at
 * byte DATA_OFFSET of the response. The constructor builds the service-function jobs and
 * adaptation reads and registers them with the base class. Fixed command bytes are sent through
 * the adapter for the DPF status and DPF regeneration requests, and the injector adjustment start
 * and end commands are handed back to the base class. execute intercepts only the MAF adaptation
 * reset, which first reads the stored adaptation and copies one byte of it into the reset command
 * before sending; every other job type goes to the base class. The live data table is static and
 * shared by every instance, while the job requests are per-instance fields that are assigned in
 * the constructor before they are registered.
 */
package pl.pw.edek.ecu.dde.fseries.d7x;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N47DieselEngine;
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
 * N47 diesel engine ECU (DDE 7.2) in F-series cars.
 */
public class D72N47A0 extends MotorEcuDiesel implements N47DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler,
		FSeriesPmHandler {

	/** Offset of the value in the ECU response. */
	protected static final int DATA_OFFSET = 6;

	/** The Constant ADAPT_READ_TMPL. */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");

	/** The Constant ADAPT_PROG_TMPL. */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}");

	/** The Constant ADAPT_PROG_2FLD_TMPL. */
	private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");

	/** The Constant ADAPT_SET_TMPL. */
	private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}");

	/** The Constant COMP_CTRL_TMPL. */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}");

	/** The Constant COMP_CTRL_END_TMPL. */
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00");

	/** The Constant IMA_READ_TMPL. */
	protected static final CommandTemplate IMA_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");

	/** The Constant IMA_PROG_TMPL. */
	protected static final CommandTemplate IMA_PROG_TMPL = new CommandTemplate("");

	/** The Constant LSU_PROG_TMPL. */
	private static final CommandTemplate LSU_PROG_TMPL = new CommandTemplate(
			"80 12 F1 89 2E 5F {A0} {B0} 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");

	/** The Constant CD_CMDS. */
	private static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<EcuDataParameter, LiveDataCommand>();

	/** The Constant ADAPTATION_EGR_SPEC. */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC = new AnalogValueSpec(0x5FC2, NumberType.SINT_16, DATA_OFFSET, 1f / (1 << 13), 0);

	/** The Constant IDLE_SPEED_ADJUSTMENT_SPEC. */
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC = new AnalogValueSpec(0x5FF0, NumberType.SINT_16, DATA_OFFSET, 0.5f, 0);

	/** The Constant PRE_SUPPLY_FUEL_PUMP_REQ_SPEC. */
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC = new AnalogValueSpec(0x60D8, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

	/** The Constant EGR_ACTUATOR_CTRL_SPEC. */
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60BE, NumberType.SINT_16, DATA_OFFSET, 0.0122, 0);

	/** The Constant SWIRL_FLAPS_CTRL_SPEC. */
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC = new AnalogValueSpec(0x60BC, NumberType.SINT_16, DATA_OFFSET, 100d / (1 << 13), 0);

	/** The Constant TURBO_ACTUATOR_CTRL_SPEC. */
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC = new AnalogValueSpec(0x60B6, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

	/** The Constant ENGINE_MOUNT_CTRL_SPEC. */
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC = new AnalogValueSpec(0x60B2, NumberType.SINT_16, DATA_OFFSET, 100d / (1 << 13), 0);

	/** The Constant ENGINE_FAN_CTRL_SPEC. */
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC = new AnalogValueSpec(0x60DA, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

	/** The Constant THROTTLE_BODY_CONTROL_SPEC. */
	private static final LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC = new AnalogValueSpec(0x602A, NumberType.SINT_16, DATA_OFFSET, 0.01, 0);

	/** The Constant ADAPTATION_DPF_PRS_SENS1_SPEC. */
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET, 1f, 0);

	/** The Constant ADAPTATION_DPF_PRS_SENS2_SPEC. */
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC = new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET + 2, 1f, 0);

	/**
	 * Service-function job requests, each final and assigned exactly once in the constructor; the
	 * ones not marked private can be reached from the rest of the package.
	 */
	final JobRequest SF_DPF_ADAPTATIONS_RESET;
	final JobRequest SF_BATTERY_REGISTRATION;
	final JobRequest SF_MAF_ADAPTATIONS_RESET;
	final JobRequest SF_EGR_ADAPTATIONS_SET;
	private final JobRequest SF_IDLE_SPEED_ADJUST;
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL;
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL;
	final JobRequest SF_EGR_ACTUATOR_CTRL;
	final JobRequest SF_SWIRL_FLAPS_CTRL;
	final JobRequest SF_TURBO_ACTUATOR_CTRL;
	final JobRequest SF_AIR_INLET_FLAP_CTRL;
	final JobRequest SF_ENGINE_MOUNT_CTRL;
	final JobRequest SF_ENGINE_FAN_CTRL;
	final JobRequest SF_THROTTLE_BODY_CTRL;
	final JobRequest SF_DPF_PRS_SENS_ADAPT_SET;
	final JobRequest SF_IMA_CODES;
	private final JobRequest SF_ADAPT_RST_LAMBDA_SENS;

	static {
		// Runs once, when the class loads, and fills the shared CD_CMDS table. Every analog entry
		// goes through analog(), so each of them reads from byte DATA_OFFSET (6) of the response.
		addLiveDataCommand(LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105, 0));
		// 1d / 4000 gives a scale of 0.00025 per raw step, and 6 is passed as the offset argument.
		addLiveDataCommand(LiveDataRequest.BatteryVoltageIbs, analog(0x428D, NumberType.UINT_16, 1d / 4000, 6));
		addLiveDataCommand(LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 0.5, 0));
		// Read as an unsigned 32-bit value with scale 1 and offset 0.
		addLiveDataCommand(LiveDataRequest.Mileage, analog(0x46B1, NumberType.UINT_32, 1, 0));
		addLiveDataCommand(LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1, -40));
		addLiveDataCommand(LiveDataRequest.AirMassActual, analog(0x47DD, NumberType.UINT_16, 0.024414, 0));
		addLiveDataCommand(LiveDataRequest.AirMassKgh, analog(0x47DC, NumberType.UINT_16, 1d / 10, 0));
		addLiveDataCommand(LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451, 0));
		addLiveDataCommand(LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.091554, 0));
		addLiveDataCommand(LiveDataRequest.BoostPressureExpected, analog(0x42C8, NumberType.UINT_16, 0.091554, 0));
		addLiveDataCommand(LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.045777, 0));
		addLiveDataCommand(LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777, 0));
		addLiveDataCommand(LiveDataRequest.ExhaustGasTempCat1, analog(0x44F2, NumberType.UINT_16, 0.031281, -50));
		addLiveDataCommand(LiveDataRequest.DpfAshMass, analog(0x44BD, NumberType.UINT_16, 0.015259, 0));
		addLiveDataCommand(LiveDataRequest.DpfSootMass, analog(0x44BE, NumberType.UINT_16, 0.015259, 0));
		// Boolean entries build BooleanValueSpec directly instead of going through analog(), so
		// each one repeats DATA_OFFSET itself. The matcher chosen (multiple, mask, range or byte
		// match) decides how the raw value becomes true or false.
		addLiveDataCommand(LiveDataRequest.DpfRegenerationRequested,
				new BooleanValueSpec(0x44BB, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.multipleMatch(4, 5, 6)));
		addLiveDataCommand(LiveDataRequest.DpfRegenerationActive,
				new BooleanValueSpec(0x467E, NumberType.UINT_32, DATA_OFFSET, BooleanValueSpec.maskMatch(2, 8, 0x10)));
		addLiveDataCommand(LiveDataRequest.DpfRegenerationLocked,
				new BooleanValueSpec(0x44C2, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.rangeMatch(1, 255)));
		addLiveDataCommand(LiveDataRequest.DpfRegenerationInterrupted,
				new BooleanValueSpec(0x44C0, NumberType.UINT_16, DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0)));
		addLiveDataCommand(LiveDataRequest.DpfDiffPressureCorrected, analog(0x44F8, NumberType.UINT_16, 0.045777, -1000));
		addLiveDataCommand(LiveDataRequest.DpfDiffPressure, analog(0x44FA, NumberType.UINT_16, 0.045777, -1000));
		addLiveDataCommand(LiveDataRequest.DpfDiffPressureMeasured, analog(0x44EC, NumberType.UINT_16, 0.045777, -1000));
		addLiveDataCommand(LiveDataRequest.DpfDiffPressureOffset, analog(0x44FC, NumberType.UINT_16, 0.030518, -1000));
		addLiveDataCommand(LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 0.1, 0));
		addLiveDataCommand(LiveDataRequest.ExhaustPressureBeforeTurbine, analog(0x4514, NumberType.UINT_16, 1, 0));
		// 1d / 1000 scales the unsigned 32-bit raw value by 0.001.
		addLiveDataCommand(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44BF, NumberType.UINT_32, 1d / 1000, 0));
		addLiveDataCommand(LiveDataRequest.DpfAvgDistBetweenReg, analog(0x44C7, NumberType.UINT_16, 1, 0));
		addLiveDataCommand(LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0));
		addLiveDataCommand(LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 0.01, -100));
		addLiveDataCommand(LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417, -100));
		addLiveDataCommand(LiveDataRequest.Lambda1, analog(0x4AF4, NumberType.UINT_16, 1d / 1000, 0));
		addLiveDataCommand(LiveDataRequest.Lambda2, analog(0x4AF5, NumberType.UINT_16, 1d / 1000, 0));
		// AirTemperature and AirAmbientTemperature use the same address, type, scale and offset,
		// as do AirIntakeTemperature and AirChargedTemperature below. They are separate keys, so
		// the map keeps both entries of each pair.
		addLiveDataCommand(LiveDataRequest.AirTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50));
		addLiveDataCommand(LiveDataRequest.AirAmbientTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50));
		addLiveDataCommand(LiveDataRequest.AirIntakeTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));
		addLiveDataCommand(LiveDataRequest.AirChargedTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));
		addLiveDataCommand(LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578, 0));
		addLiveDataCommand(LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.001526, 0));
		addLiveDataCommand(LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.001526, 0));
		addLiveDataCommand(LiveDataRequest.SwirlFlapsActuator, analog(0x48D6, NumberType.UINT_16, 0.001526, 0));
		addLiveDataCommand(LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 0.01, -50));
		addLiveDataCommand(LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16, 1, 0));
		addLiveDataCommand(LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16, 0.1, 0));
		addLiveDataCommand(LiveDataRequest.BatteryStateOfCharge, analog(0x4285, NumberType.UINT_16, 0.003052, 0));
		addLiveDataCommand(LiveDataRequest.TransmissionOilTemp, analog(0x4F7B, NumberType.UINT_8, 1, -40));
		// 0.012207 matches 100d / (1 << 13) used by SWIRL_FLAPS_CTRL_SPEC, since 100 / 8192 =
		// 0.0122070.
		addLiveDataCommand(LiveDataRequest.AccelerationPedalPos, analog(0x4236, NumberType.UINT_16, 0.012207, 0));
		addLiveDataCommand(LiveDataRequest.InjectionMainDuration, analog(0x4585, NumberType.UINT_16, 0.038148, 0));
		addLiveDataCommand(LiveDataRequest.InjectionPreDuration, analog(0x4586, NumberType.UINT_16, 0.038148, 0));
		addLiveDataCommand(LiveDataRequest.InjectionMainStartAngle, analog(0x45A2, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.000122, 0));
		addLiveDataCommand(LiveDataRequest.LambdaVoltage2, analog(0x5227, NumberType.UINT_16, 0.000122, 0));
		addLiveDataCommand(LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907, 0));
		addLiveDataCommand(LiveDataRequest.AtmosphericPressure, analog(0x4CF0, NumberType.UINT_16, 0.030518, 0));
		addLiveDataCommand(LiveDataRequest.FuelPressureLowStage, analog(0x43B0, NumberType.UINT_16, 1, 0));
		addLiveDataCommand(LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891, 0));
		// This is the only entry with a negative scale, and it is paired with a positive offset of
		// 200.
		addLiveDataCommand(LiveDataRequest.BatteryCurrent, analog(0x4286, NumberType.UINT_16, -0.08, 200));
		addLiveDataCommand(LiveDataRequest.GeneratorCurrent, analog(0x4290, NumberType.UINT_8, 1, 0));
		addLiveDataCommand(LiveDataRequest.TorqueActual, analog(0x48A5, NumberType.UINT_16, 0.114443, -2500));
		addLiveDataCommand(LiveDataRequest.TorqueInternalActual, analog(0x47A1, NumberType.UINT_16, 0.114443, -2500));
		addLiveDataCommand(LiveDataRequest.TorqueInternalExpected, analog(0x48A4, NumberType.UINT_16, 0.114443, -2500));
		// The cast comes before the division, so the scale is about 0.000278; integer division
		// would make 1 / 3600 equal 0.
		addLiveDataCommand(LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, NumberType.UINT_32, (double) 1 / 3600, 0));
		addLiveDataCommand(LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484D, NumberType.UINT_16, 0.016022, -50));
		addLiveDataCommand(LiveDataRequest.ThrottleBodyPosition, analog(0x5245, NumberType.UINT_8, 0.392157, 0));
		addLiveDataCommand(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524C, NumberType.UINT_8, 0.392157, 0));
		addLiveDataCommand(LiveDataRequest.OilLevelShortTerm, analog(0x4523, NumberType.UINT_8, 0.292969, 0));
		addLiveDataCommand(LiveDataRequest.OilLevelLongTerm, analog(0x4521, NumberType.UINT_8, 0.292969, 0));
		addLiveDataCommand(LiveDataRequest.TransmissionActualGear, analog(0x4F7A, NumberType.UINT_8, 1, 0));
		addLiveDataCommand(LiveDataRequest.ElectricFanPwm, analog(0x4A98, NumberType.UINT_16, 0.001526, 0));
		addLiveDataCommand(LiveDataRequest.FuelQuantityControlValve, analog(0x4298, NumberType.UINT_16, 0.001526, 0));
		addLiveDataCommand(LiveDataRequest.RailPressureValveControl, analog(0x432F, NumberType.UINT_16, 0.001526, 0));
		// Four consecutive addresses, 0x5570 to 0x5573, one per cylinder, all with the same type,
		// scale and offset.
		addLiveDataCommand(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100));
		addLiveDataCommand(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100));
	}

	/**
	 * Instantiates a new D72N47A0.
	 *
	 * @param adapter the adapter
	 */
	public D72N47A0(CarAdapter adapter) {
		// The base class receives the FSeriesErrorMemoryHandler here. Java requires the super call
		// to come first, so every final job field below is assigned after it.
		super(adapter, new FSeriesErrorMemoryHandler());

		// A single fixed command, built without parameters or related data requests.
		SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_DPF_ADAPTATIONS_RESET)
				.addCmd(HexString
						.toBytes("80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"))
				.build();

		// Built with the plain constructor instead of the builder. It passes 4 and a one-element
		// array of commands.
		SF_BATTERY_REGISTRATION = new JobRequest(JobRequestType.SF_BATTERY_REGISTRATION, 4,
				new byte[][]{HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00")});

		// Kept in a local because it becomes the command that sfMafAdjustmentsReset copies and
		// patches at index 8 (the first 00 after 03 01) before sending.
		byte[] adaptationMafClearData = HexString.toBytes("8A 12 F1 2E 5F C5 03 01 00 00 00 00 00");

		// The two related requests are the idle and load MAF adaptations that
		// registerAdaptationRequest sets up below. Both of them are parsed from the same 5F C5
		// read.
		SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(JobRequestType.SF_MAF_ADAPTATIONS_RESET, 6, adaptationMafClearData)
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
				.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad).build();

		// ADAPT_PROG_TMPL is the main template and ADAPT_SET_TMPL is added as a second one; they
		// differ only in the byte after the address (04 versus 03). The address is taken from
		// ADAPTATION_EGR_SPEC, so the address written and the one read back for EgrAdaptation are
		// both 0x5FC2.
		SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ADAPTATIONS_SET, ADAPT_PROG_TMPL,
				ADAPTATION_EGR_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
				.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
				.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1, 1.5, 0))
				.minResponseLength(6).build();

		// Uses the same two templates as the EGR adaptation, against IDLE_SPEED_ADJUSTMENT_SPEC's
		// address 0x5FF0. Rpm is listed as related data alongside the adjustment itself, and the
		// minimum response length is 4 instead of 6.
		SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(JobRequestType.SF_IDLE_SPEED_ADJUST, ADAPT_PROG_TMPL,
				IDLE_SPEED_ADJUSTMENT_SPEC.getAddr()).addTemplate(ADAPT_SET_TMPL)
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
				.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
				.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0))
				.minResponseLength(4).build();

		// Uses the address 0x60AF directly, together with COMP_CTRL_STATUS_SPEC. The clean-up
		// command formats COMP_CTRL_END_TMPL with that same address, so the end command targets
		// the identifier that was controlled, after 15000 ms (15 s).
		SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
				.addParam(
						new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
				.addRelatedDataRequests(MotorEcu.LiveDataRequest.GlowPlugsPowerConsumption)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF)).setCleanUpAfterMs(15000).build();

		// Clean-up runs after 60000 ms (60 s). The related data pairs the requested rate, read
		// back from 0x60D8, with the actual rate from live data address 0x43E4.
		SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
				.addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
				.addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
				.setCleanUpAfterMs(60000).build();

		// There is no setCleanUpAfterMs call, so the clean-up delay is whatever the builder uses
		// when none is set. The swirl flap and air inlet flap jobs below are built the same way.
		SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
				.addRelatedDataRequests(LiveDataRequest.EgrActuator)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr())).build();

		// The swirl flap spec scales by 100 / 8192, about 0.012207 per step, which is close to but
		// not equal to the 0.0122 used for the EGR actuator.
		SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL,
				SWIRL_FLAPS_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
				.addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr())).build();

		// Clean-up runs after 20000 ms (20 s), and TurbochargerActuator from live data is read
		// back as related data.
		SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL,
				TURBO_ACTUATOR_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
				.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
				.setCleanUpAfterMs(20000).build();

		// Has no related data request. cleanOmissionAllowed(true) is set here, as it is on the fan
		// and throttle body jobs.
		SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
				.addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC,
						0, 1, 0))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3)).cleanOmissionAllowed(true).build();

		// Shares AdaptationRequest.ControlValueRequestedPct with the fan and throttle body jobs;
		// each of them is told apart by its own spec and address.
		SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr())).setCleanUpAfterMs(60000).build();

		// The numeric arguments 10, 90 and 10 differ from the 5, 95 and 5 passed by the EGR, swirl
		// flap, turbocharger and engine mount jobs.
		SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
				.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
				.setCleanUpAfterMs(20000).cleanOmissionAllowed(true).build();

		// Passes the numeric arguments 5, 95 and 10, and uses ThrottleBodyPosition from live data
		// as the related read.
		SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL,
				THROTTLE_BODY_CONTROL_SPEC.getAddr())
				.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
				.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
				.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition).setCleanUpAfterMs(20000)
				.cleanOmissionAllowed(true).build();

		// ADAPT_PROG_2FLD_TMPL has three two-byte placeholder groups. The first group takes sensor
		// 1's address 0x5FAE, which leaves two groups to match the two parameters. Both specs read
		// that same address, at bytes 6 and 8, so one response carries both adaptations.
		SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
				ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
				.addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured)
				.addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
				.addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation)
				.addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
				.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50, 50, 0))
				.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50, 50, 0))
				.minResponseLength(6).build();

		// Lists IMA1 to IMA4 as related reads and sets a minimum response length of 4.
		SF_IMA_CODES = new ParametrizedJobRequest.Builder(JobRequestType.SF_IMA_CODING, IMA_PROG_TMPL, 0x0000)
				.addRelatedDataRequests(AdaptationRequest.IMA1)
				.addRelatedDataRequests(AdaptationRequest.IMA2)
				.addRelatedDataRequests(AdaptationRequest.IMA3)
				.addRelatedDataRequests(AdaptationRequest.IMA4)
				.minResponseLength(4).build();

		// Builds four commands from LSU_PROG_TMPL. It pairs each of 0xD3 and 0xD7 first with 0x02
		// and then with 0x04, in that order, and sets delayMs(100).
		SF_ADAPT_RST_LAMBDA_SENS = new JobRequest.Builder(JobRequestType.SF_ADAPT_RESET_LAMBDA_SENSOR)
				.addCmd(LSU_PROG_TMPL.format(0xD3, 0x02)).addCmd(LSU_PROG_TMPL.format(0xD7, 0x02))
				.addCmd(LSU_PROG_TMPL.format(0xD3, 0x04)).addCmd(LSU_PROG_TMPL.format(0xD7, 0x04))
				.delayMs(100).build();

		// Each field passed here has already been assigned by the statements above, so the base
		// class receives requests that are fully built.
		registerServiceFunction(SF_DPF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_DPF_PRS_SENS_ADAPT_SET);
		registerServiceFunction(SF_BATTERY_REGISTRATION);
		registerServiceFunction(SF_MAF_ADAPTATIONS_RESET);
		registerServiceFunction(SF_EGR_ADAPTATIONS_SET);
		registerServiceFunction(SF_IDLE_SPEED_ADJUST);
		registerServiceFunction(SF_EGR_ACTUATOR_CTRL);
		registerServiceFunction(SF_SWIRL_FLAPS_CTRL);
		registerServiceFunction(SF_GLOW_PLUG_RELAY_CTRL);
		registerServiceFunction(SF_PRE_SUPPLY_PUMP_CTRL);
		registerServiceFunction(SF_AIR_INLET_FLAP_CTRL);
		registerServiceFunction(SF_TURBO_ACTUATOR_CTRL);
		registerServiceFunction(SF_ENGINE_MOUNT_CTRL);
		registerServiceFunction(SF_ENGINE_FAN_CTRL);
		registerServiceFunction(SF_THROTTLE_BODY_CTRL);
		registerServiceFunction(SF_IMA_CODES);

		// Both MAF adaptations send the same read and parse it at bytes 8 and 10 as signed 16-bit
		// values, scaled by 1 / 8192 (about 0.000122). These specs are built without an address,
		// unlike the specs that go through analog().
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle, "83 12 F1 22 5F C5",
				new AnalogValueSpec(NumberType.SINT_16, 8, 1d / (1 << 13), 0));
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad, "83 12 F1 22 5F C5",
				new AnalogValueSpec(NumberType.SINT_16, 10, 1d / (1 << 13), 0));
		// This overload takes only the spec, and the address comes from it: 0x5FC2, 0x5FF0 and
		// 0x60D8 here, and 0x5FAE for both DPF sensors.
		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
		registerAdaptationRequest(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);
		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);
		// All six IMA entries send the same 0x5F90 read and slice it at DATA_OFFSET plus multiples
		// of 8, giving bytes 6, 14, 22, 30, 38 and 46. Each entry formats its slice with its own
		// ImaFormatter.
		registerAdaptationRequest(AdaptationRequest.IMA1,
				new LiveDataCommand(AdaptationRequest.IMA1, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET, new ImaFormatter())));
		registerAdaptationRequest(AdaptationRequest.IMA2,
				new LiveDataCommand(AdaptationRequest.IMA2, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET + 8, new ImaFormatter())));
		registerAdaptationRequest(AdaptationRequest.IMA3,
				new LiveDataCommand(AdaptationRequest.IMA3, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET + 16, new ImaFormatter())));
		registerAdaptationRequest(AdaptationRequest.IMA4,
				new LiveDataCommand(AdaptationRequest.IMA4, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET + 24, new ImaFormatter())));
		registerAdaptationRequest(AdaptationRequest.IMA5,
				new LiveDataCommand(AdaptationRequest.IMA5, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET + 32, new ImaFormatter())));
		registerAdaptationRequest(AdaptationRequest.IMA6,
				new LiveDataCommand(AdaptationRequest.IMA6, IMA_READ_TMPL.format(0x5F90), new StringValueSpec(0x5F90, DATA_OFFSET + 40, new ImaFormatter())));
	}

	/**
	 * Adds the live data command.
	 *
	 * @param request       the request
	 * @param specification the specification
	 */
	private static final void addLiveDataCommand(LiveDataRequest request, LiveDataSpecification specification) {
		// Every entry carries an empty byte array as its command, and the address lives in the
		// spec. A second put for the same request would replace the first one.
		CD_CMDS.put(request, new LiveDataCommand(request, new byte[0], specification));
	}

	/**
	 * Analog.
	 *
	 * @param address    the address
	 * @param numberType the number type
	 * @param scale      the scale
	 * @param offset     the offset
	 * @return the analog value spec
	 */
	private static AnalogValueSpec analog(int address, NumberType numberType, double scale, double offset) {
		// Fixes the response offset to DATA_OFFSET, so entries in the static table only need to
		// state address, type, scale and offset.
		return new AnalogValueSpec(address, numberType, DATA_OFFSET, scale, offset);
	}

	/**
	 * Gets the ecu live data commands.
	 *
	 * @return the ecu live data commands
	 */
	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		// Returns the shared static map itself, not a copy, so a change made through it is seen by
		// every instance.
		return CD_CMDS;
	}

	/**
	 * Dpf status.
	 *
	 * @return the dpf status job result
	 * @throws IOException  Signals that an I/O exception has occurred.
	 * @throws EcuException the ecu exception
	 */
	@Override
	public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
		// The request is fixed, and 0x3A is passed to sendReceive along with it.
		byte[] request = HexString.toBytes("83 12 F1 22 5F B4");
		byte[] response = adapter.sendReceive(request, 0x3A);
		double value;
		// Reads an unsigned 32-bit value at byte 15 of the response, scales it by 0.001 and labels
		// it in km.
		value = new AnalogValueSpec(NumberType.UINT_32, 15, 0.001, 0).parse(response).getValue();
		LiveDataResponse lastRegResponse = new LiveDataResponse("Mileage on last successful regeneration", value, "km");

		// The status is always OK with RESPONSE_OK; a failure can reach the caller only as an
		// exception from sendReceive or from parse.
		DpfStatusJobResult status = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
		status.setLastRegMileage(lastRegResponse);
		return status;
	}

	/**
	 * Sends one fixed command and reports OK whatever bytes come back. The raw response is
	 * returned inside the result for the caller to inspect.
	 */
	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		byte[] request =
				HexString
						.toBytes(
								"80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00");
		byte[] response = adapter.sendReceive(request, 4);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, request, response);
	}

	/**
	 * Always throws UnsupportedOperationException, which is unchecked and so is not part of the
	 * declared IOException and EcuException.
	 */
	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the inj adj prc start command.
	 *
	 * @return the inj adj prc start command
	 */
	@Override
	protected byte[] getInjAdjPrcStartCommand() {
		// Start command for the injector adjustment procedure, returned to the base class; a new
		// array is built on each call.
		return HexString.toBytes("85 12 F1 31 01 F0 55 00");
	}

	/**
	 * Gets the inj adj prc end command.
	 *
	 * @return the inj adj prc end command
	 */
	@Override
	protected byte[] getInjAdjPrcEndCommand() {
		// End counterpart of the start command: after 31 its bytes are 02 F0 55, where the start
		// uses 01 F0 55 00.
		return HexString.toBytes("84 12 F1 31 02 F0 55");
	}

	/**
	 * Execute.
	 *
	 * @param type   the type
	 * @param params the params
	 * @return the job result
	 * @throws IOException  Signals that an I/O exception has occurred.
	 * @throws EcuException the ecu exception
	 */
	@Override
	public JobResult execute(JobRequestType type, double... params) throws IOException, EcuException {
		// Only the MAF adaptation reset is handled here, because its command must be patched from
		// a fresh read. params are not used on this path.
		if (JobRequestType.SF_MAF_ADAPTATIONS_RESET == type) {
			return sfMafAdjustmentsReset(getServiceFunction(type));
		} else {
			// Every other type, including all the other registered service functions, goes to the
			// base class together with its params.
			return super.execute(type, params);
		}
	}

	/**
	 * Sf maf adjustments reset.
	 *
	 * @param req the req
	 * @return the job result
	 * @throws IOException  Signals that an I/O exception has occurred.
	 * @throws EcuException the ecu exception
	 */
	private JobResult sfMafAdjustmentsReset(JobRequest req) throws IOException, EcuException {
		// Reads the current MAF adaptation with the same bytes as the MafAdaptationIdle and
		// MafAdaptationLoad reads, passing 12 to sendReceive. adp needs at least 8 bytes, or the
		// copy below throws ArrayIndexOutOfBoundsException.
		byte[] adp = adapter.sendReceive(HexString.toBytes("83 12 F1 22 5F C5"), 12);
		// Copies the command so that the byte written next lands in a new array and not in the one
		// getCmd returned; the copy keeps the same length.
		byte[] request = Arrays.copyOf(SF_MAF_ADAPTATIONS_RESET.getCmd(), SF_MAF_ADAPTATIONS_RESET.getCmd().length);
		// carry over a byte of the currently stored adaptation into the reset command
		request[8] = adp[7];
		// Sends the patched command, passing 6 to sendReceive, which is the same number given to
		// the builder for this job.
		byte[] response = adapter.sendReceive(request, 6);
		// Reports OK, with an empty string argument, regardless of the response bytes.
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, "", request, response);
	}

	/**
	 * Supplies the template the base class uses for adaptation reads; its text is identical to
	 * IMA_READ_TMPL.
	 */
	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	/**
	 * Exposes DATA_OFFSET (6) as the byte offset of live data values in a response.
	 */
	@Override
	public int getEcuLiveDataOffset() {
		return DATA_OFFSET;
	}


}
