package pl.pw.edek.interf.ecu;

/**
 * Kind of control unit a product can talk to.
 */
public enum EcuType {
	MOTOR
}
