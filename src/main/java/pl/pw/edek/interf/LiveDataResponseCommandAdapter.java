/*
 * Wraps a live-data command so that it keeps the command's name, unit, specification and bytes,
 * while getCmd returns a separate result request.
 */
package pl.pw.edek.interf;

import pl.pw.edek.interf.livedata.LiveDataCommand;

/**
 * Adapter for LiveDataCommand class, returning special cmd (eg. GetResult).
 */
public class LiveDataResponseCommandAdapter extends LiveDataCommand {

    private byte[] getResultCmd;

    public LiveDataResponseCommandAdapter(byte[] getResultCmd, LiveDataCommand command) {
        super(command.getName(), command.getUnit(), command.getCmd(), command.getSpecification());
        this.getResultCmd = getResultCmd;
    }

    /**
     * Callers sending getCmd get the result request instead of the wrapped command's bytes.
     */
    @Override
    public byte[] getCmd() {
        return getResultCmd;
    }
}
