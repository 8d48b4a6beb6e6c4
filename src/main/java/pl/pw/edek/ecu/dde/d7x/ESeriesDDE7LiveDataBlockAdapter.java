/*
 * Supplies default live-data block support for an ECU adapter. The same two-byte command serves as
 * the prefix of the block-definition template and as the whole read request. That request is
 * wrapped in a CAN telegram between the given source and target.
 */
package pl.pw.edek.ecu.dde.d7x;

import pl.pw.edek.HexString;
import pl.pw.edek.interf.ecu.TelegramFormatterCan;
import pl.pw.edek.interf.livedata.LiveDataBlockAdapter;
import pl.pw.edek.interf.livedata.LiveDataBlockCommandTemplate;

public interface ESeriesDDE7LiveDataBlockAdapter extends LiveDataBlockAdapter {

    byte[] READ_BLOCK_CMD = HexString.toBytes("2C 10");
    /**
     * The definition prefix matches READ_BLOCK_CMD, and the two placeholders are filled in by the
     * template.
     */
    LiveDataBlockCommandTemplate LD_BLOCK_DEFINE_TMPL = LiveDataBlockCommandTemplate.of(
            "2C 10", "{A1} {A0}"
    );

    @Override
    default LiveDataBlockCommandTemplate getLiveDataDefineBlockTemplate() {
        return LD_BLOCK_DEFINE_TMPL;
    }

    @Override
    default byte[] getReadBlockRequest(int sourceId, int targetId) {
        return TelegramFormatterCan.format(sourceId, targetId, READ_BLOCK_CMD);
    }

    @Override
    default boolean isLiveDataBlockSupported() {
        return true;
    }
}
