/*
 * Sends requests and collects responses over DCAN like its parent, but with its own init command
 * list that programs the header, reply filter, ECU address and flow-control data. send re-issues
 * only the AT commands whose cached value changed. It turns ELM automatic formatting (ATCAF1) on
 * for payloads of up to 6 bytes, which go out bare, and off before handing longer ones to the
 * parent's multi-frame sender. runCanReceiver reads telegrams until one response is whole,
 * rebuilds the framed layout with target, source and length, and queues it followed by its crc.
 */
package pl.pw.edek.adapter.protocol;

import java.io.IOException;

import pl.pw.edek.HexString;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.NoDataException;

public class ElmDCanFcHwProtocol extends ElmDCanProtocol {

    /**
     * Longest gap, in milliseconds, allowed since the last usable telegram; only empty or
     * too-short reads are measured against it.
     */
    private static final long RESP_MAX_WAIT = 1000L;
    private static final byte TIMEOUT = 0x20;
    /**
     * Sent in this order at initialisation; the values here match target 0x12 and source 0xF1, but
     * the caches below start at 0, so the first send re-issues header and target commands anyway.
     */
    public static final String[] INIT_COMMANDS = {
            "ATD",          //reset to defaults
            "ATE0",         //echo off
            "ATS0",         //spaces in response off
            "ATL0",         //linefeeds off
            "ATAL",         //allow long telegrams
            "ATAT0",        //surpress adaptive timing
            "ATST20",       //set read timeout

            "AT H1",        //display can header
            "AT PB E1 01",  //protocol B options
            "AT CRA 612",   //accept
            "AT SH 6F1",    //header
            "AT FC SH 6F1", //header
            "AT FC SD 12 30 0F 02", //flow control
            "AT FC SM 1",   //HW flow control
            "AT CEA 12",    //ECU address
            "AT CM 600",    //arbitration mask
            "AT CF 600",    //arbitration filter

            "AT SP B",      //DCAN
            "AT BI"         //bypass initialization
    };

    private byte atTimeout = TIMEOUT;
    /**
     * CAN header last set by send with ATSH; it starts at 0, which no 0x600 | src value equals, so
     * the first send always sets it.
     */
    private int atCanHeader;
    /**
     * Target byte last programmed through AT CEA, AT CRA and AT FC SD, kept as a sign-extended int
     * and compared with the byte target the same way.
     */
    private int targetAddress;
    /**
     * Starting true means no ATCAF1 is sent before the first single frame; the first multi-frame
     * send issues ATCAF0.
     */
    private boolean atCafOn = true;

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    /**
     * As in ElmDCanProtocol.send, data[1] is the target and data[2] the src. The payload is passed
     * on without target or PCI bytes.
     */
    @Override
    public void send(byte[] data) throws IOException {
        boolean exactMatch = true;
        byte src, target;
        int length;
        int ofs; //data
        target = data[1];
        src = data[2];
        // The low six bits of data[0] give the payload length, with the payload at offset 3; zero
        // means data[3] holds the length and the payload starts at 4. Example: 0x83 gives 3 bytes
        // from offset 3, while 0x80 with data[3] = 0x40 gives 64 bytes from offset 4.
        length = data[0] & 0x3f;
        System.out.printf("\n Data length: %d", length);
        if (length == 0) {
            ofs = 4;
            length = data[3] & 0xff;
        } else ofs = 3;

        System.out.printf("\n Src: %s", HexString.asString(src));
        System.out.printf("\n Dest: %s", HexString.asString(target));

        // A buffer shorter than its stated length is dropped without any command, telegram or
        // exception.
        if (data.length < ofs + length) {
            System.out.printf("\n Nothing to send");
            return;
        }
        System.out.printf("\n Data length: %d", length);

        // Example: src 0xF1 gives header 0x6F1 and cmd "ATSH6F1".
        int newHeader = 0x600 | (src & 0xff);
        if (atCanHeader != newHeader) {
            String cmd = String.format("ATSH%03X", newHeader);
            System.out.printf("\n Header cmd: %s", cmd);
            sendATCommandAndCheckResponse(cmd, null, exactMatch);
            atCanHeader = newHeader;
        }

        // A new target reprograms the ECU address, the accepted reply ID and the flow control
        // data the adapter sends. Example: target 0x12 gives "AT CEA 12", "AT CRA 612" and "AT FC
        // SD 12 30 0F 02". The cache is updated after all three.
        if (targetAddress != target) {
            sendATCommandAndCheckResponse(String.format("AT CEA %02X", target), null, exactMatch);
            sendATCommandAndCheckResponse(String.format("AT CRA 6%02X", target), null, exactMatch);
            sendATCommandAndCheckResponse(String.format("AT FC SD %02X 30 0F 02", target), null, exactMatch);
            targetAddress = target;
        }

        // Holds only the payload bytes, so its size is length rather than a full 8-byte CAN frame.
        byte[] canTelegram = new byte[length];

        // Six bytes or fewer go as one telegram; longer payloads go to the parent's multi-frame
        // path, which builds 8-byte frames with target and PCI bytes itself and so needs
        // formatting off.
        if (length <= 6) {
            if (!atCafOn) {
                sendATCommandAndCheckResponse("ATCAF1", null, exactMatch);
                // Flipping the flag only after the command keeps it in step with the state later
                // sends assume.
                atCafOn = !atCafOn;
            }

            // single frame
            System.arraycopy(data, ofs, canTelegram, 0, length);
            System.out.printf("\n CAN SF: %s", HexString.asString(canTelegram));
            sendCanTelegram(canTelegram);
        } else {
            if (atCafOn) {
                sendATCommandAndCheckResponse("ATCAF0", null, exactMatch);
                atCafOn = !atCafOn;
            }

            // Passes the whole original buffer; the parent parses length and offset from it again.
            sendMultiFrameData(data);
        }
    }

    /**
     * Assembles one response from up to 20 telegrams, plus one for each 6 bytes of a multi-frame
     * payload; a payload left incomplete is not queued. Unlike ElmDCanProtocol, no flow control
     * frame is sent from here and consecutive frame sequence numbers are not compared.
     */
    @Override
    protected void runCanReceiver() throws IOException, InterruptedException {
        byte src = 0x00, target = 0x00;
        int length;
        int ofs;                                        //offset in payload, not in telegram
        byte[] payload = new byte[0];
        long time = System.currentTimeMillis();
        byte pciType;
        int payloadPtr = 0;


        // The bound is re-evaluated each pass, so it widens once a first frame allocates the
        // payload. Example: a 100-byte payload allows 20 + 16 = 36 telegrams in total.
        for (int i = 0; i < 20 + payload.length / 6; i++) {
            // Stops early only while no multi-frame payload has started; once one is in progress,
            // reads go on even when nothing is waiting.
            if (payloadPtr == 0 && !isDataAvailable()) break;
            byte[] telegram;
            try {
                telegram = recieveCanTelegram();
            } catch (BusInitException e) {
                System.out.printf("\nBUS init error, no data");
                break;
            } catch (NoDataException e) {
                System.out.printf("\nNo data");
                break;
            } catch (AdapterException e) {
                System.out.printf("\nAdapterException " + e);
                break;
            }

            // An empty or under-3-byte read is retried until more than RESP_MAX_WAIT ms have
            // passed since the last usable telegram.
            if (telegram == null || telegram.length < 3) {
                System.out.printf("\nNo data received (2)");
                if ((System.currentTimeMillis() - time) > RESP_MAX_WAIT) break;
                continue;
            }
            time = System.currentTimeMillis();
            // A telegram holds the low byte of the CAN ID, the extended address, then the PCI
            // byte, whose high nibble gives the frame type: 0 single, 1 first, 2 consecutive.
            pciType = (byte) ((telegram[2] >> 4) & 0x0f);
            if (payloadPtr == 0) {
                src = telegram[0];
                target = telegram[1];
                if (pciType == 0) {
                    System.out.printf("\nReceived CAN single frame");
                    // Example: telegram 12 F1 03 61 01 AA is a 3-byte single frame giving payload
                    // 61 01 AA, src 0x12 and target 0xF1.
                    length = telegram[2] & 0x0f;
                    if (length > (telegram.length - 3)) {
                        System.out.printf("\nWrong data length (2): %s", HexString.asString(telegram));
                        continue;
                    }
                    payload = new byte[length];
                    for (ofs = 0; ofs < length; ofs++) {
                        payload[ofs] = telegram[ofs + 3];
                    }
                    break; // done
                } else if (pciType == 1) {
                    System.out.printf("\nReceived 1st CAN frame");
                    // A first frame needs 3 header bytes, one more length byte and 5 payload
                    // bytes, so 9 in all.
                    if (telegram.length < 9) {
                        System.out.printf("\nInvalid CAN frame length %s", telegram.length);
                        continue;
                    }
                    // The length has 12 bits, the PCI low nibble then the next byte. Example: 10
                    // 14 gives 20 bytes, 5 copied here and 15 left for consecutive frames.
                    length = ((telegram[2] & 0x0f) << 8) + (telegram[3] & 0xff);
                    if (length < 5) {
                        System.out.printf("\nWrong data length (2): %s", HexString.asString(telegram));
                        continue;
                    }
                    payload = new byte[length];
                    for (ofs = 0; ofs < 5; ofs++) {
                        payload[ofs] = telegram[ofs + 4];
                    }
                    payloadPtr = 5;
                } else {
                    System.out.printf("\nUnsupported CAN frame type: %s", pciType);
                    continue;
                }
            } else if (pciType == 2 && src == telegram[0] && target == telegram[1]) {
                System.out.printf("\nReceived consecutive CAN frame");
                // Copies at most 6 bytes and only as many as remain, so padding in the last frame
                // is ignored. Example: 15 bytes left arrive as 6, 6 and 3.
                length = payload.length - payloadPtr;
                if (length > 6) length = 6;
                if (length > (telegram.length - 3)) {
                    System.out.printf("\nInvalid CAN frame length %s", length);
                    continue;
                }
                for (ofs = 0; ofs < length; ofs++) {
                    payload[ofs + payloadPtr] = telegram[ofs + 3];
                }
                payloadPtr += length;
            }
            if (payloadPtr >= payload.length) {
                break; // done
            }
        }
        // A multi-frame payload cut short by the loop limit, a timeout or an exception is
        // discarded and nothing is queued.
        if (payloadPtr > 0 && payloadPtr < payload.length) {
            System.out.printf("\nIncomplete response: %s of %s bytes", payloadPtr, payload.length);
            return;
        }
        if (payload.length == 0) {
            System.out.printf("\nNo data received (2)");
            return;
        }
        System.out.printf("\nReceived %s bytes", payload.length);
        byte[] response;
        // Over 63 bytes the length no longer fits the six-bit field, so the first byte is 0x80 and
        // the length moves to a fourth byte. Example: 3 bytes give 83 F1 12 61 01 AA.
        if (payload.length > 63) {
            response = new byte[payload.length + 4];
            response[0] = (byte) 0x80;
            response[1] = target;
            response[2] = src;
            response[3] = (byte) payload.length;
            System.arraycopy(payload, 0, response, 4, payload.length);
        } else {
            response = new byte[payload.length + 3];
            response[0] = (byte) (0x80 | payload.length);
            response[1] = target;
            response[2] = src;
            System.arraycopy(payload, 0, response, 3, payload.length);
        }
        for (int i = 0; i < response.length; i++) {
            putToResponseQueue(response[i]);
        }
        // The checksum over the rebuilt header and payload is queued as the final byte.
        putToResponseQueue(crc(response));
    }
}
