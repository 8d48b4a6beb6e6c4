/*
 * Describes one diesel engine control unit to the shared diagnostics framework. Static tables map
 * live-data requests to read commands, instance fields build service-function jobs from command
 * templates, and the constructor registers those jobs and the adaptation reads with the
 * superclass. CD_CMDS is filled once at class load: ld formats LIVE_READ_TMPL with each spec's
 * address and raw byte count, and getEcuLiveDataCommands hands the map to MotorEcuDiesel. Each
 * component-control job pairs a start template with a cleanup command for the same address. DPF
 * status and regeneration requests are fixed byte commands sent straight through the adapter.
 */
package pl.pw.edek.ecu.dde.f.d7x;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.engine.diesel.N57DieselEngine;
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
 * Takes its engine-family, F-series live-data block, CBS and PM roles from the implemented
 * interfaces, and its fault-memory handling from the FSeriesErrorMemoryHandler passed to the
 * superclass.
 */
public class D73N57A0 extends MotorEcuDiesel implements N57DieselEngine, FSeriesLiveDataBlockAdapter, FSeriesCbsHandler, FSeriesPmHandler {

	/**
	 * Passed as the offset to analog, to the boolean specs and to the adaptation specs. A few
	 * specs add to it: DPF sensor 2 uses 6 + 2 = 8, and dpfStatus uses 6 + 9 = 15.
	 * getEcuLiveDataOffset reports the same number.
	 */
	protected static final int DATA_OFFSET = 6;

	/**
	 * ld fills A with the spec address and B with the raw type's byte count, so one template
	 * serves every CD_CMDS entry whatever its width.
	 */
	protected static final CommandTemplate LIVE_READ_TMPL = new CommandTemplate(
			"88 12 F1 2C 01 F3 03 {A1} {A0} 01 {B0}"); //A: sensor address BE B: data length
	/**
	 * Returned by getAdaptationReadTemplate; IMA_READ_TMPL below has the same bytes and
	 * placeholders.
	 */
	private static final CommandTemplate ADAPT_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}"); //A: sensor address BE

	/**
	 * Differs from ADAPT_SET_TMPL only in the byte before the value (04 here, 03 there). The EGR
	 * and idle-speed jobs use this one as their main template and add the other with addTemplate.
	 */
	private static final CommandTemplate ADAPT_PROG_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 04 {B1} {B0}"); //B: value to set
	/**
	 * Carries two values, B and C, after the address. SF_DPF_PRS_SENS_ADAPT_SET uses it to write
	 * both DPF pressure sensor adaptations in a single command.
	 */
	private static final CommandTemplate ADAPT_PROG_2FLD_TMPL = new CommandTemplate("87 12 F1 2E {A1} {A0} {B1} {B0} {C1} {C0}");
	private static final CommandTemplate ADAPT_SET_TMPL = new CommandTemplate("86 12 F1 2E {A1} {A0} 03 {B1} {B0}"); //B: value to set

	/**
	 * Each job built on this template also sets a cleanup command: COMP_CTRL_END_TMPL formatted
	 * with the same address, which needs only the address.
	 */
	private static final CommandTemplate COMP_CTRL_TMPL = new CommandTemplate("86 12 F1 2F {A1} {A0} 03 {B1} {B0}"); //A: sensor address BE B: program value BE
	private static final CommandTemplate COMP_CTRL_END_TMPL = new CommandTemplate("84 12 F1 2F {A1} {A0} 00"); //A: sensor address BE

	/**
	 * Same bytes as ADAPT_READ_TMPL; the constructor formats it with 0x5F90 for all six IMA reads.
	 */
	protected static final CommandTemplate IMA_READ_TMPL = new CommandTemplate("83 12 F1 22 {A1} {A0}");
	protected static final CommandTemplate IMA_PROG_TMPL = new CommandTemplate("");


	/**
	 * Must be declared before the static block. Static initializers run in text order, so ld would
	 * find a null map if this field came later. The map is shared by all instances and returned as
	 * is by getEcuLiveDataCommands; a second ld for the same request would replace the first
	 * entry.
	 */
	protected static final Map<EcuDataParameter, LiveDataCommand> CD_CMDS = new HashMap<>();
	static {
		// Each ld line turns a spec into a read command. For Rpm, address 0x5955 and the byte
		// count of UINT_16 go into LIVE_READ_TMPL, and the spec keeps 0.5 and 0 as its factor and
		// addend for parsing.
		ld(LiveDataRequest.BatteryVoltage, analog(0x4200, NumberType.UINT_16, 0.000389105, 0));
		ld(LiveDataRequest.Rpm, analog(0x5955, NumberType.UINT_16, 0.5, 0));
		ld(LiveDataRequest.Mileage, analog(0x46B1, NumberType.UINT_32, 1, 0));
		ld(LiveDataRequest.CoolantTemperature, analog(0x5205, NumberType.UINT_8, 1, -40));

		ld(LiveDataRequest.AirMassActual, analog(0x47dd, NumberType.UINT_16, 0.024414, 0));
		ld(LiveDataRequest.AirMassKgh, analog(0x47dc, NumberType.UINT_16, 0.1, 0));
		ld(LiveDataRequest.AirMassExpected, analog(0x4873, NumberType.UINT_8, 6.27451, 0));

		ld(LiveDataRequest.BoostPressureActual, analog(0x4841, NumberType.UINT_16, 0.091554, 0));
		ld(LiveDataRequest.BoostPressureExpected, analog(0x42C8, NumberType.UINT_16, 0.091554, 0));

		ld(LiveDataRequest.RailPressureActual, analog(0x4746, NumberType.UINT_16, 0.045777, 0));
		ld(LiveDataRequest.RailPressureExpected, analog(0x4715, NumberType.UINT_16, 0.045777, 0));

		ld(LiveDataRequest.ExhaustGasTempCat1, analog(0x44f2, NumberType.UINT_16, 0.031281, -50));

		ld(LiveDataRequest.DpfAshMass, analog(0x44bd, NumberType.UINT_16, 0.015259, 0));
		ld(LiveDataRequest.DpfSootMass, analog(0x44be, NumberType.UINT_16, 0.015259, 0));
		// Boolean entries are built directly rather than through analog. Each carries its own
		// matcher from multipleMatch, maskMatch, rangeMatch or byteMatch, still at DATA_OFFSET.
		ld(LiveDataRequest.DpfRegenerationRequested,
				new BooleanValueSpec(0x44bb, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.multipleMatch(0x4, 0x5, 0x6)));
		ld(LiveDataRequest.DpfRegenerationActive,
				new BooleanValueSpec(0x467e, NumberType.UINT_32, DATA_OFFSET, BooleanValueSpec.maskMatch(0x2, 0x8, 0x10)));
		ld(LiveDataRequest.DpfRegenerationLocked,
				new BooleanValueSpec(0x44c2, NumberType.UINT_8, DATA_OFFSET, BooleanValueSpec.rangeMatch(0x1, 0xFF)));

		ld(LiveDataRequest.DpfRegenerationInterrupted,
				new BooleanValueSpec(0x44c0, NumberType.UINT_16, DATA_OFFSET, BooleanValueSpec.byteMatch(6, 0x00)));

		ld(LiveDataRequest.DpfDiffPressureCorrected, analog(0x44f8, NumberType.UINT_16, 0.045777, -1000));
		ld(LiveDataRequest.DpfDiffPressure, analog(0x44fa, NumberType.UINT_16, 0.045777, -1000));
		ld(LiveDataRequest.DpfDiffPressureMeasured, analog(0x44ec, NumberType.UINT_16, 0.045777, -1000));
		ld(LiveDataRequest.DpfDiffPressureOffset, analog(0x44fc, NumberType.UINT_16, 0.030518, -1000));

		ld(LiveDataRequest.ExhaustPressureBeforeDpf, analog(0x4506, NumberType.UINT_16, 0.1, 0));
		ld(LiveDataRequest.ExhaustPressureBeforeTurbine, analog(0x4514, NumberType.UINT_16, 1, 0));

		ld(LiveDataRequest.DpfDistSinceSuccessfulReg, analog(0x44bf, NumberType.UINT_32, 0.001, 0));
		ld(LiveDataRequest.DpfTotalRemainingDistance, analog(0x4C78, NumberType.UINT_16, 10, 0));

		ld(LiveDataRequest.OilTemperature, analog(0x4517, NumberType.UINT_16, 0.01, -100));
		ld(LiveDataRequest.OilTemperature2, analog(0x428E, NumberType.UINT_16, 0.005417, -100));

		ld(LiveDataRequest.Lambda1, analog(0x4af4, NumberType.UINT_16, 0.001, 0));
		ld(LiveDataRequest.Lambda2, analog(0x4af5, NumberType.UINT_16, 0.001, 0));

		ld(LiveDataRequest.AirTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50));
		// AirAmbientTemperature reuses the address and scaling of AirTemperature, and
		// AirChargedTemperature those of AirIntakeTemperature, so each pair produces identical
		// commands.
		ld(LiveDataRequest.AirAmbientTemperature, analog(0x4845, NumberType.UINT_16, 0.01, -50));
		ld(LiveDataRequest.AirIntakeTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));
		ld(LiveDataRequest.AirChargedTemperature, analog(0x4843, NumberType.UINT_16, 0.01, -100));

		ld(LiveDataRequest.VehicleSpeed, analog(0x4C14, NumberType.UINT_16, 0.004578, 0));

		ld(LiveDataRequest.TurbochargerActuator, analog(0x4CBF, NumberType.UINT_16, 0.001526, 0));

		ld(LiveDataRequest.EgrActuator, analog(0x4C8D, NumberType.UINT_16, 0.001526, 0));
		ld(LiveDataRequest.SwirlFlapsActuator, analog(0x48D6, NumberType.UINT_16, 0.001526, 0));

		ld(LiveDataRequest.InjectionQuantity, analog(0x45D4, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.InjectionQuantityExpected, analog(0x45D6, NumberType.UINT_16, 0.003052, -100));

		ld(LiveDataRequest.FuelTemperature, analog(0x4459, NumberType.UINT_16, 0.01, -50));

		ld(LiveDataRequest.DpfNumberOfSuccessfulRegenerations, analog(0x44B8, NumberType.UINT_16, 1, 0));
		ld(LiveDataRequest.GlowPlugsPowerConsumption, analog(0x56DD, NumberType.UINT_16, 0.1, 0));
		ld(LiveDataRequest.BatteryStateOfCharge, analog(0x4285, NumberType.UINT_16, 0.003052, 0));

		ld(LiveDataRequest.TransmissionOilTemp, analog(0x4F7B, NumberType.UINT_8, 1, -40));
		ld(LiveDataRequest.AccelerationPedalPos, analog(0x4236, NumberType.UINT_16, 0.012207, 0));

		ld(LiveDataRequest.InjectionMainDuration, analog(0x4585, NumberType.UINT_16, 0.038148, 0));
		ld(LiveDataRequest.InjectionPreDuration, analog(0x4586, NumberType.UINT_16, 0.038148, 0));
		ld(LiveDataRequest.InjectionMainStartAngle, analog(0x45A2, NumberType.UINT_16, 0.003052, -100));

		ld(LiveDataRequest.LambdaVoltage1, analog(0x5225, NumberType.UINT_16, 0.000122, 0));
		ld(LiveDataRequest.FuelLevel, analog(0x4458, NumberType.UINT_16, 0.001907, 0));
		ld(LiveDataRequest.AtmosphericPressure, analog(0x4CF0, NumberType.UINT_16, 0.030518, 0));

		ld(LiveDataRequest.FuelPressureLowStage, analog(0x43B0, NumberType.UINT_16, 1.0, 0.0));
		ld(LiveDataRequest.PreSupplyFuelPumpRateActual, analog(0x43E4, NumberType.UINT_16, 0.003891, 0.0));
		ld(LiveDataRequest.BatteryCurrent, analog(0x4286, NumberType.UINT_16, -0.08, 200));

		ld(LiveDataRequest.GeneratorCurrent, analog(0x4290, NumberType.UINT_8, 1.0, 0.0));
		ld(LiveDataRequest.TorqueActual, analog(0x48A5, NumberType.UINT_16, 0.114443, -2500.0));
		ld(LiveDataRequest.TorqueInternalActual, analog(0x47a1, NumberType.UINT_16, 0.114443, -2500.0));
		ld(LiveDataRequest.TorqueInternalExpected, analog(0x48A4, NumberType.UINT_16, 0.114443, -2500.0));
		// The factor is exactly 1/3600.
		ld(LiveDataRequest.OperatingHoursCounter, analog(0x4BC4, NumberType.UINT_32, 0.0002777777777777778, 0.0));
		ld(LiveDataRequest.ExhaustGasTempAfterEgrCooler, analog(0x484D, NumberType.UINT_16, 0.016022, -50));

		ld(LiveDataRequest.ThrottleBodyPosition, analog(0x5245, NumberType.UINT_8, 0.392157, 0.0));
		ld(LiveDataRequest.ThrottleBodyPositionExpected, analog(0x524C, NumberType.UINT_8, 0.392157, 0.0));
		ld(LiveDataRequest.OilLevelShortTerm, analog(0x4523, NumberType.UINT_8, 0.292969, 0.0));
		ld(LiveDataRequest.OilLevelLongTerm, analog(0x4521, NumberType.UINT_8, 0.292969, 0.0));

		ld(LiveDataRequest.TransmissionActualGear, analog(0x4F7A, NumberType.UINT_8, 1, 0));

		ld(LiveDataRequest.ElectricFanPwm, analog(0x4A98, NumberType.UINT_16, 0.001526, 0));
		ld(LiveDataRequest.FuelQuantityControlValve, analog(0x4298, NumberType.UINT_16, 0.001526, 0));
		ld(LiveDataRequest.RailPressureValveControl, analog(0x432F, NumberType.UINT_16, 0.001526, 0));

		// The six cylinder entries use consecutive addresses 0x5570 to 0x5575, one per cylinder,
		// matching getNoOfCylinders.
		ld(LiveDataRequest.Cylinder1AdjAmtMgStk, analog(0x5570, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder2AdjAmtMgStk, analog(0x5571, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder3AdjAmtMgStk, analog(0x5572, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder4AdjAmtMgStk, analog(0x5573, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder5AdjAmtMgStk, analog(0x5574, NumberType.UINT_16, 0.003052, -100));
		ld(LiveDataRequest.Cylinder6AdjAmtMgStk, analog(0x5575, NumberType.UINT_16, 0.003052, -100));

	}
	/**
	 * Serves as the write address of SF_EGR_ADAPTATIONS_SET and, once the constructor registers
	 * it, as the EgrAdaptation read, so both use the same address.
	 */
	private static final LiveDataSpecification ADAPTATION_EGR_SPEC =
			new AnalogValueSpec(0x5FC2, NumberType.SINT_16, DATA_OFFSET, 0.0001220703125, 0.0);

	/**
	 * Used the same way as ADAPTATION_EGR_SPEC: as the write target of SF_IDLE_SPEED_ADJUST and as
	 * the registered IdleSpeedAdjustment read.
	 */
	private static final LiveDataSpecification IDLE_SPEED_ADJUSTMENT_SPEC =
			new AnalogValueSpec(0x5FF0, NumberType.SINT_16, DATA_OFFSET, 0.5, 0.0);

	/**
	 * Gives both the control address of SF_PRE_SUPPLY_PUMP_CTRL and a registered adaptation read.
	 */
	private static final LiveDataSpecification PRE_SUPPLY_FUEL_PUMP_REQ_SPEC =
			new AnalogValueSpec(0x60D8, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);

	/**
	 * This spec and the ones down to THROTTLE_BODY_CONTROL_SPEC are used only by their
	 * component-control jobs. Their getAddr value picks both the control target and the cleanup
	 * address.
	 */
	private static final LiveDataSpecification EGR_ACTUATOR_CTRL_SPEC =
			new AnalogValueSpec(0x60BE, NumberType.SINT_16, DATA_OFFSET, 0.012200, 0.0);
	private static final LiveDataSpecification SWIRL_FLAPS_CTRL_SPEC =
			new AnalogValueSpec(0x60BC, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
	private static final LiveDataSpecification TURBO_ACTUATOR_CTRL_SPEC =
			new AnalogValueSpec(0x60b6, NumberType.SINT_16, DATA_OFFSET, 0.012200, 0.0);
	private static final LiveDataSpecification ENGINE_MOUNT_CTRL_SPEC =
			new AnalogValueSpec(0x60b2, NumberType.SINT_16, DATA_OFFSET, 0.01220703125, 0.0);
	private static final LiveDataSpecification ENGINE_FAN_CTRL_SPEC =
			new AnalogValueSpec(0x60da, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);
	private final static LiveDataSpecification THROTTLE_BODY_CONTROL_SPEC =
			new AnalogValueSpec(0x602a, NumberType.SINT_16, DATA_OFFSET, 0.01, 0.0);

	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS1_SPEC =
			new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET, 1.0, 0.0); //-50 ... +50

	/**
	 * Shares address 0x5FAE with sensor 1 but sits two positions later (offset 8). This matches
	 * the B then C order of ADAPT_PROG_2FLD_TMPL and of the two params in
	 * SF_DPF_PRS_SENS_ADAPT_SET.
	 */
	protected static final LiveDataSpecification ADAPTATION_DPF_PRS_SENS2_SPEC =
			new AnalogValueSpec(0x5FAE, NumberType.SINT_16, DATA_OFFSET + 2, 1.0, 0.0); //-50 ... +50
	/**
	 * One fixed write command with no parameters or related reads.
	 */
	final JobRequest SF_DPF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_DPF_ADAPTATIONS_RESET)
			.addCmd(HexString.toBytes(
					"80 12 F1 64 2E 5F B4 04 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
					))
			.build();

	final JobRequest SF_BATTERY_REGISTRATION = new JobRequest(Ecu.JobRequestType.SF_BATTERY_REGISTRATION, 4,
			HexString.toBytes("87 12 F1 31 01 F0 30 00 10 00"));

	/**
	 * Writes 0 to 0x5FC5 and 0x5FC6 in two commands. These are the addresses the constructor
	 * registers for MafAdaptationIdle and MafAdaptationLoad, so the related reads return the
	 * written values.
	 */
	final JobRequest SF_MAF_ADAPTATIONS_RESET = new JobRequest.Builder(Ecu.JobRequestType.SF_MAF_ADAPTATIONS_RESET,
			ADAPT_PROG_TMPL.format(0x5FC5, 0))
			.addCmd(ADAPT_PROG_TMPL.format(0x5FC6, 0))
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationIdle)
			.addRelatedDataRequests(AdaptationRequest.MafAdaptationLoad)
			.build();

	final JobRequest SF_EGR_ADAPTATIONS_SET = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ADAPTATIONS_SET,
			ADAPT_PROG_TMPL, ADAPTATION_EGR_SPEC.getAddr())
			.addTemplate(ADAPT_SET_TMPL)
			.addRelatedDataRequests(AdaptationRequest.EgrAdaptation)
			.addParam(new JobParameter(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC, -1.0, 1.5, 0.0))
			.minResponseLength(6)
			.build();

	private final JobRequest SF_IDLE_SPEED_ADJUST = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_IDLE_SPEED_ADJUST,
			ADAPT_PROG_TMPL, IDLE_SPEED_ADJUSTMENT_SPEC.getAddr())
			.addTemplate(ADAPT_SET_TMPL)
			.addRelatedDataRequests(MotorEcu.LiveDataRequest.Rpm)
			.addRelatedDataRequests(AdaptationRequest.IdleSpeedAdjustment)
			.addParam(new JobParameter(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC, -10, 100, 0.0))
			.minResponseLength(4)
			.build();

	/**
	 * Uses a literal control address with the shared COMP_CTRL_STATUS_SPEC. The cleanup for the
	 * same address is set to run after 15000 ms, that is 15 seconds.
	 */
	final JobRequest SF_GLOW_PLUG_RELAY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_GLOW_PLUG_RELAY_CTRL, COMP_CTRL_TMPL, 0x60AF)
			.addParam(new JobParameter(AdaptationRequest.GlowPlugRelayActivation, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
			.addRelatedDataRequests(LiveDataRequest.GlowPlugsPowerConsumption)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60AF))
			.setCleanUpAfterMs(15000)
			.build();

	/**
	 * The 60_000 ms cleanup delay is one minute, the longest here, shared only with the engine
	 * mount job.
	 */
	final JobRequest SF_PRE_SUPPLY_PUMP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_PRE_SUPPLY_PUMP_CTRL, COMP_CTRL_TMPL, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC, 0, 250, 240))
			.addRelatedDataRequests(AdaptationRequest.PreSupplyFuelPumpRateRequested)
			.addRelatedDataRequests(LiveDataRequest.PreSupplyFuelPumpRateActual)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(PRE_SUPPLY_FUEL_PUMP_REQ_SPEC.getAddr()))
			.setCleanUpAfterMs(60_000)
			.build();

	/**
	 * Has no setCleanUpAfterMs call, like the swirl-flap and air-inlet jobs, so its cleanup timing
	 * is whatever the builder uses when none is set.
	 */
	final JobRequest SF_EGR_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_EGR_ACTUATOR_CTRL, COMP_CTRL_TMPL, EGR_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.EgrActuatorRequested, EGR_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.EgrActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(EGR_ACTUATOR_CTRL_SPEC.getAddr()))
			.build();

	final JobRequest SF_SWIRL_FLAPS_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_SWIRL_FLAPS_ACTUATOR_CONTROL, COMP_CTRL_TMPL, SWIRL_FLAPS_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.SwirlFlapActuatorRequested, SWIRL_FLAPS_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.SwirlFlapsActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(SWIRL_FLAPS_CTRL_SPEC.getAddr()))
			.build();

	final JobRequest SF_TURBO_ACTUATOR_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_TURBOCHARGER_ACTUATOR_CTRL, COMP_CTRL_TMPL, TURBO_ACTUATOR_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.TurbochargerActuatorRequested, TURBO_ACTUATOR_CTRL_SPEC, 5, 95, 5))
			.addRelatedDataRequests(LiveDataRequest.TurbochargerActuator)
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(TURBO_ACTUATOR_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(20_000)
			.build();

	/**
	 * cleanOmissionAllowed(true) is set on this job and on the fan and throttle-body jobs only.
	 */
	final JobRequest SF_AIR_INLET_FLAP_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_AIR_INLET_FLAP_CTRL, COMP_CTRL_TMPL, 0x60C3)
			.addParam(new JobParameter(AdaptationRequest.AirInletFlapActivationRequested, COMP_CTRL_STATUS_SPEC, 0, 1, 0))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(0x60C3))
			.cleanOmissionAllowed(true)
			.build();

	final JobRequest SF_ENGINE_MOUNT_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_MOUNT_CONTROL, COMP_CTRL_TMPL, ENGINE_MOUNT_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_MOUNT_CTRL_SPEC, 5, 95, 5))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_MOUNT_CTRL_SPEC.getAddr()))
			.setCleanUpAfterMs(60_000)
			.build();

	final JobRequest SF_ENGINE_FAN_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_ENGINE_FAN_CONTROL, COMP_CTRL_TMPL, ENGINE_FAN_CTRL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, ENGINE_FAN_CTRL_SPEC, 10, 90, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(ENGINE_FAN_CTRL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ElectricFanPwm)
			.setCleanUpAfterMs(20_000)
			.cleanOmissionAllowed(true)
			.build();

	final JobRequest SF_THROTTLE_BODY_CTRL = new ParametrizedJobRequest.Builder(Ecu.JobRequestType.SF_THROTTLE_BODY_CONTROL, COMP_CTRL_TMPL, THROTTLE_BODY_CONTROL_SPEC.getAddr())
			.addParam(new JobParameter(AdaptationRequest.ControlValueRequestedPct, THROTTLE_BODY_CONTROL_SPEC, 5, 95, 10))
			.cleanUpCmd(COMP_CTRL_END_TMPL.format(THROTTLE_BODY_CONTROL_SPEC.getAddr()))
			.addRelatedDataRequests(LiveDataRequest.ThrottleBodyPosition)
			.setCleanUpAfterMs(20_000)
			.cleanOmissionAllowed(true)
			.build();

	/**
	 * Takes two parameters and writes both sensor adaptations in one ADAPT_PROG_2FLD_TMPL command
	 * at 0x5FAE. The four related reads show the measured and derived pressures next to both
	 * stored values.
	 */
	final JobRequest SF_DPF_PRS_SENS_ADAPT_SET = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_DPF_PRESSURE_SENSOR_ADAPTATIONS_RESET,
			ADAPT_PROG_2FLD_TMPL, ADAPTATION_DPF_PRS_SENS1_SPEC.getAddr())
			.addRelatedDataRequests(LiveDataRequest.DpfDiffPressureMeasured)
			.addRelatedDataRequests(LiveDataRequest.DpfDiffPressure)
			.addRelatedDataRequests(AdaptationRequest.DpfPressureSensor1Adaptation)
			.addRelatedDataRequests(AdaptationRequest.DpfPressureSensor2Adaptation)
			.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC, -50.0, 50.0, 0.0))
			.addParam(new JobParameter(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC, -50.0, 50.0, 0.0))
			.minResponseLength(6)
			.build();

	/**
	 * Its related reads are the six IMA codes registered in the constructor.
	 */
	final JobRequest SF_IMA_CODES = new ParametrizedJobRequest.Builder(
			Ecu.JobRequestType.SF_IMA_CODING,
			IMA_PROG_TMPL, 0)
			.addRelatedDataRequests(AdaptationRequest.IMA1)
			.addRelatedDataRequests(AdaptationRequest.IMA2)
			.addRelatedDataRequests(AdaptationRequest.IMA3)
			.addRelatedDataRequests(AdaptationRequest.IMA4)
			.addRelatedDataRequests(AdaptationRequest.IMA5)
			.addRelatedDataRequests(AdaptationRequest.IMA6)
			.minResponseLength(4)
			.build();


	/**
	 * Instance fields above are initialized after super returns and before the first register
	 * call, so every job passed here is already built.
	 */
	public D73N57A0(CarAdapter adapter) {
		super(adapter, new FSeriesErrorMemoryHandler());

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

		// The MAF specs are built inline. Their addresses match the literal ones written by
		// SF_MAF_ADAPTATIONS_RESET, so a change to one side must be made on the other too.
		registerAdaptationRequest(AdaptationRequest.MafAdaptationIdle,
				new AnalogValueSpec(0x5FC5, NumberType.SINT_16, DATA_OFFSET, 0.0001220703125, 0.0));
		registerAdaptationRequest(AdaptationRequest.MafAdaptationLoad,
				new AnalogValueSpec(0x5FC6, NumberType.SINT_16, DATA_OFFSET, 0.0001220703125, 0.0));

		registerAdaptationRequest(AdaptationRequest.EgrAdaptation, ADAPTATION_EGR_SPEC);
		registerAdaptationRequest(AdaptationRequest.IdleSpeedAdjustment, IDLE_SPEED_ADJUSTMENT_SPEC);
		registerAdaptationRequest(AdaptationRequest.PreSupplyFuelPumpRateRequested, PRE_SUPPLY_FUEL_PUMP_REQ_SPEC);

		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor1Adaptation, ADAPTATION_DPF_PRS_SENS1_SPEC);
		registerAdaptationRequest(AdaptationRequest.DpfPressureSensor2Adaptation, ADAPTATION_DPF_PRS_SENS2_SPEC);

		// All six IMA reads send the same command to 0x5F90. They differ only in the second
		// StringValueSpec argument, which steps by 8 from 6 to 46 (6, 14, 22, 30, 38, 46), so one
		// response yields six codes at positions eight apart.
		registerAdaptationRequest(AdaptationRequest.IMA1, new LiveDataCommand(AdaptationRequest.IMA1,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90,  6, new ImaFormatter())));

		registerAdaptationRequest(AdaptationRequest.IMA2, new LiveDataCommand(AdaptationRequest.IMA2,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90, 14, new ImaFormatter())));

		registerAdaptationRequest(AdaptationRequest.IMA3, new LiveDataCommand(AdaptationRequest.IMA3,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90, 22, new ImaFormatter())));

		registerAdaptationRequest(AdaptationRequest.IMA4, new LiveDataCommand(AdaptationRequest.IMA4,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90, 30, new ImaFormatter())));

		registerAdaptationRequest(AdaptationRequest.IMA5, new LiveDataCommand(AdaptationRequest.IMA5,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90, 38,  new ImaFormatter())));

		registerAdaptationRequest(AdaptationRequest.IMA6, new LiveDataCommand(AdaptationRequest.IMA6,
				IMA_READ_TMPL.format(0x5F90),
				new StringValueSpec(0x5F90, 46,  new ImaFormatter())));
	}

	/**
	 * Runs at class load. The spec is stored in the command, so the response is parsed with the
	 * same address, type and offset that built the request.
	 */
	private static final void ld(LiveDataRequest req, LiveDataSpecification spec) {
		CD_CMDS.put(req,
				new LiveDataCommand(req,
						LIVE_READ_TMPL.format(
								spec.getAddr(),
								spec.getRawDataType().getNoOfBytes()
								),
						spec));
	}

	/**
	 * Fixes the offset to DATA_OFFSET, so table entries state only address, raw type, factor and
	 * addend.
	 */
	private static AnalogValueSpec analog(int addr, NumberType rawType, double mul, double add) {
		return new AnalogValueSpec(addr, rawType, DATA_OFFSET, mul, add);
	}

	@Override
	protected Map<EcuDataParameter, LiveDataCommand> getEcuLiveDataCommands() {
		return CD_CMDS;
	}

	@Override
	public DpfStatusJobResult dpfStatus() throws IOException, EcuException {
		// Same bytes as ADAPT_READ_TMPL formatted with 0x5FB4.
		byte[] cmd = HexString.toBytes("83 12 F1 22 5F B4"); // Adaptations sensor value read
		byte[] response = adapter.sendReceive(cmd, 58);
		// Takes a UINT_32 at DATA_OFFSET + 9 = 15 with factor 0.001. The value is then rewrapped
		// with a label and the km unit.
		LiveDataResponse resp = new AnalogValueSpec(NumberType.UINT_32, DATA_OFFSET + 9, 0.001, 0)
				.parse(response);
		resp = new LiveDataResponse("Mileage on last successful regeneration", resp.getValue(), "km");
		// Job and response status are set to OK without checking the response; failures show up
		// only as exceptions from sendReceive or parse.
		DpfStatusJobResult result = new DpfStatusJobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
		result.setLastRegMileage(resp);
		return result;
	}

	@Override
	public JobResult dpfRegenRequest() throws IOException, EcuException {
		// A single fixed write. As in dpfStatus, the result is OK whenever sendReceive returns
		// without throwing.
		byte[] cmd = HexString.toBytes(
				"80 12 F1 64 2E 5F B4 04 06 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 4E 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"
				);
		byte[] response = adapter.sendReceive(cmd, 4);
		return new JobResult(JobStatus.OK, ResponseStatus.RESPONSE_OK, cmd, response);
	}

	@Override
	public JobResult dpfRegenCancelRequest() throws IOException, EcuException {
		// Always throws, so callers never get a JobResult from this unit.
		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] getInjAdjPrcStartCommand() {
		// Pairs with getInjAdjPrcEndCommand; both commands carry the same F0 55 bytes after their
		// leading fields.
		return HexString.toBytes("85 12 F1 31 01 F0 55 00");
	}

	@Override
	protected byte[] getInjAdjPrcEndCommand() {
		return HexString.toBytes("84 12 F1 31 02 F0 55");
	}

	@Override
	protected CommandTemplate getAdaptationReadTemplate() {
		return ADAPT_READ_TMPL;
	}

	@Override
	public int getEcuLiveDataOffset() {
		// The same offset the specs in this class are built with.
		return DATA_OFFSET;
	}

	@Override
	public int getNoOfCylinders() {
		// Matches the six cylinder adjustment reads and the six IMA codes set up above.
		return 6;
	}
}
