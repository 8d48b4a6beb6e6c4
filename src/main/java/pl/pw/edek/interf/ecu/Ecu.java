package pl.pw.edek.interf.ecu;

/**
 * A control unit of the car. Only the job types that the built code names are listed.
 */
public abstract class Ecu {

	public enum JobRequestType {
		SF_DPF_ADAPTATIONS_RESET
	}
}
