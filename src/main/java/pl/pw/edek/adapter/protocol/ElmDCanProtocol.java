/*
 * Talks DCAN through an ELM-style adapter by writing AT commands and hex telegrams as text and
 * turning hex reply lines back into byte telegrams. send takes a framed request (length, target,
 * source, payload) and sets the CAN header from the source when it changed. It then writes one
 * padded 8-byte single frame or calls sendMultiFrameData, which sends a first frame, waits for
 * flow control and paces consecutive frames. runCanReceiver reads telegrams until one response is
 * complete, answering first frames with flow control of its own, then queues the response in the
 * same framed layout followed by its crc. Every telegram here goes out through sendCanTelegram,
 * which restores the read timeout and leaves data mode first.
 */
package pl.pw.edek.adapter.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import pl.pw.edek.HexString;
import pl.pw.edek.SumChecksumCalc;
import pl.pw.edek.adapter.exceptoins.AdapterException;
import pl.pw.edek.adapter.exceptoins.BusInitException;
import pl.pw.edek.adapter.exceptoins.MalformedDataException;
import pl.pw.edek.adapter.exceptoins.NoDataException;
import pl.pw.edek.adapter.protocol.parser.ObdDCanMessageParser;
import pl.pw.edek.adapter.utils.ElmCanDataStringMatcher;

public class ElmDCanProtocol extends ElmProtocol {

    private static final long RESP_MAX_WAIT = 1000L;
    private static final byte TIMEOUT = 0x20;
    public static final String[] INIT_COMMANDS = {
            "ATD",          //reset to defaults
            "ATE0",         //echo off
            "ATSH6F1",      //header
            "ATCF600",      //arbitration filter
            "ATCM700",      //arbitration mask
            "ATPBC001",     //protocol B options
            "ATSPB",        //DCAN
            "ATAT0",        //surpress adaptive timing
            "ATST20",       //set read timeout
            "ATAL",         //allow long telegrams

            "ATH1",
            "ATS0",
            "ATL0"
    };

    /**
     * Binds the DCAN protocol type and a DCAN message parser that uses a sum checksum.
     */
    public ElmDCanProtocol() {
        super(ProtocolType.DCAN, new ObdDCanMessageParser(new SumChecksumCalc()));
    }

    /**
     * Last read timeout sent with ATST; sendCanTelegram re-sends it only when this differs from
     * TIMEOUT.
     */
    private byte atTimeout = TIMEOUT;
    /**
     * Updated only after the adapter answers OK to the ATSH command.
     */
    private int atCanHeader;
    /**
     * Block size and separation time put into every flow-control frame this class sends; by the
     * ISO-TP rules, a block size of 1 asks the sender for one consecutive frame per flow control.
     */
    private final int ELM_CAN_BLOCK_SIZE = 1;
    private final int ELM_CAN_SEP_TIME = 0;

    @Override
    public boolean init(AdapterProperties props) throws IOException {
        // Reset before the adapter is initialised again, so a stale cached header cannot suppress
        // the next ATSH.
        atCanHeader = 0x00;
        // ATI is sent before the parent init and its result is not checked; the method returns
        // whatever the parent init returns.
        sendATCommandAndCheckResponse("ATI", null, true);
        return super.init(props);
    }

    @Override
    protected String[] getInitCommands() {
        return INIT_COMMANDS;
    }

    @Override
    protected byte[] extractCanTelegram(String canData) throws MalformedDataException {
        // Drops the first hex digit of the 3-digit CAN ID and parses the rest in pairs. Example:
        // 612F1036101AA gives 12 F1 03 61 01 AA. The odd length enforced by validateCanResponse
        // keeps every pair inside the string.
        ByteArrayOutputStream os = new ByteArrayOutputStream(canData.length() / 2);
        os.write(HexString.toByte(canData.substring(1, 3)));
        for (int i = 3; i < canData.length(); i += 2) {
            os.write(HexString.toByte(canData.substring(i, i + 2)));
        }
        return os.toByteArray();
    }

    @Override
    protected void validateCanResponse(String s) throws MalformedDataException {
        // A valid line is a 3-digit ID followed by whole bytes, so its length is odd; an even
        // length is rejected before the pattern check.
        if (s.length() % 2 == 0) {
            System.out.printf("\nWrong data length (1): %s", s);
            throw new MalformedDataException();
        } else if (! ElmCanDataStringMatcher.matches(s)) {
            System.out.printf("\nMalformed data: %s", s);
            throw new MalformedDataException();
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        byte src, target;
        int length;
        int ofs; //data
        src = data[2];
        target = data[1];
        // Zero in the low six bits means data[3] holds the length and the payload starts at offset
        // 4 instead of 3.
        length = data[0] & 0x3f;
        System.out.printf("\n Data length: %d", length);
        if (length == 0) {
            ofs = 4;
            length = data[3] & 0xff;
        } else ofs = 3;

        System.out.printf("\n Src: %s", HexString.asString(src));
        System.out.printf("\n Dest: %s", HexString.asString(target));

        // A buffer shorter than its stated length is dropped without sending or throwing.
        if (data.length < ofs + length) {
            System.out.printf("\n Nothing to send");
            return;
        }
        System.out.printf("\n Data length: %d", length);

        // The CAN ID is 0x600 plus the source byte; src 0xF1 gives ATSH6F1. A failed header change
        // throws, and the cache changes only after success.
        int newHeader = 0x600 | (src & 0xff);
        if (atCanHeader != newHeader) {
            String s = String.format("ATSH%03X", newHeader);
            System.out.printf("\n Header cmd: %s", s);
            if (!sendATCommandAndCheckResponse(s, "OK")) {
                throw new IOException("Failed to set header: " + s);
            }
            atCanHeader = newHeader;
        }

        // Always 8 bytes; the bytes after the payload stay zero as padding.
        byte[] canTelegram = new byte[8];

        if (length <= 6) {
            // single frame
            canTelegram[0] = target;
            canTelegram[1] = (byte) (length & 0xff);
            System.arraycopy(data, ofs, canTelegram, 2, length);
            System.out.printf("\n CAN SF: %s", HexString.asString(canTelegram));
            sendCanTelegram(canTelegram);
        } else {
            sendMultiFrameData(data);
        }
    }

    /**
     * Sends payloads longer than 6 bytes as a first frame plus consecutive frames, reading
     * flow-control replies in between. It returns without an exception when a telegram cannot be
     * written or an FC carries an unknown status, and throws IOException when no FC can be read.
     */
    protected void sendMultiFrameData(byte[] data) throws IOException {
        System.out.printf("\n CAN MF: %s", HexString.asString(data));
        byte src, target;
        int length, ofs, blockSize = 0;

        target = data[1];
        src = data[2];
        length = (data[0] & 0x3f);
        if (length == 0) {
            ofs = 4; length = data[3] & 0xff;
        } else ofs = 3;
        System.out.printf("\nSending FF");
        byte[] canTelegram = new byte[8];

        // first frame
        canTelegram[0] = target;
        // First frame: target, 0x1 in the PCI high nibble with the length's upper bits, the
        // length's low byte, then 5 payload bytes. Example: 20 bytes give 12 10 14 and 5 bytes,
        // leaving 15.
        canTelegram[1] = (byte) (0x10 | ((length >> 8) & 0xff));
        canTelegram[2] = (byte) (length & 0xff);

        System.arraycopy(data, ofs, canTelegram, 3, 5);
        length -= 5;
        ofs += 5;
        if (!sendCanTelegram(canTelegram)) {
            System.out.printf("\nCould not send FF");
            return;
        }

        // Flow control
        boolean waitFc = true;
        // waitFc starts true because the receiver must answer the first frame before any
        // consecutive frame goes out.
        long delay = 0;
        int seqNr = 1;
        while (true) {
            if (waitFc) {
                System.out.printf("\nWait for FC");
                boolean repeat = false;
                do {
                    byte[] replyData;
                    try {
                        replyData = recieveCanTelegram();
                    } catch (BusInitException e) {
                        System.out.printf("\nBUS init error, no data");
                        throw new IOException("No flow control", e);
                    } catch (NoDataException e) {
                        System.out.printf("\nNo data");
                        throw new IOException("No flow control", e);
                    } catch (AdapterException e) {
                        System.out.printf("\nAdapterException "+e);
                        throw new IOException("No flow control", e);
                    }

                    // A null reply aborts the send; replies that are too short, from another
                    // address or not of type 3 are skipped and reading continues. The telegram
                    // keeps only the low byte of the CAN ID; the adapter filter admits 0x6xx IDs.
                    if (replyData == null) {
                        System.out.printf("\nNo FC received");
                        throw new IOException("No flow control");
                    }
                    repeat = true;
                    if (replyData.length < 5) continue;
                    // Example: a reply from ID 0x612 to tester 0xF1 arrives as 12 F1 30 ...,
                    // matching target 0x12 and src 0xF1.
                    if (replyData[0] != target) continue; // target
                    if (replyData[1] != src) continue; // source
                    if ((replyData[2] & 0xf0) != 0x30) continue; // not an FC frame
                    // A wait status goes on reading for another FC; any status other than continue
                    // or wait ends the send quietly.
                    byte fc = (byte) (replyData[2] & 15);
                    if (fc == 0 /* CTS */) repeat = false;
                    else if (fc == 1 /* wait */ ) repeat = true;
                    else {
                        System.out.printf("\nInvalid FC: %01X", fc);
                        return;
                    }
                    // The FC's block size and minimum separation time are read as signed bytes.
                    blockSize = replyData[3];
                    delay = replyData[4];
                    System.out.printf("\nBS: %s ST: %s", blockSize, delay);
                } while (repeat);
                waitFc = false;
            }
            // A block size of 0 sends all remaining frames without another FC; otherwise the frame
            // that uses up the block sets waitFc, so the next pass reads an FC first. Example: BS
            // 2 sends two frames, then waits.
            if (blockSize > 0) {
                if (blockSize == 1) waitFc = true; // after send wait again for FC
                blockSize--;
            }
            // consecutive frame
            System.out.printf("\nWait for next CF");
            int txLength = 6;
            // Cleared each time so a short last frame is zero-padded.
            Arrays.fill(canTelegram, (byte) 0x00);
            // ID, PCI
            canTelegram[0] = target;
            // The sequence number runs 1, 2 and so on, and only its low nibble is sent, so frame
            // 16 carries 0x20 again.
            canTelegram[1] = (byte) (0x20 | (seqNr & 0x0f));
            if (length <= 6) txLength = length;
            System.arraycopy(data, ofs, canTelegram, 2, txLength);
            length -= txLength;
            ofs += txLength;
            seqNr++;
            if (!sendCanTelegram(canTelegram)) return;
            // Example: the 15 bytes left after the first frame go out as 6, 6 and 3, and the
            // method returns after the third.
            if (length <= 0) return; // end of transmission
            if (!waitFc) {
                long toSleep;
                // Frames are spaced at least 50 ms apart, longer when the FC's delay is larger;
                // there is no sleep before an FC wait, and an interrupted sleep is ignored.
                if (delay < 50) {
                    toSleep = 50; // minimum 50ms
                } else toSleep = delay;
                try {
                    Thread.sleep(toSleep);
                } catch (InterruptedException ex) {}
            }
        }
    }


    /**
     * Writes one telegram as a hex line ending in a carriage return; false means the timeout
     * command or leaving data mode failed and nothing was written.
     */
    protected boolean sendCanTelegram(byte[] data) throws IOException {
        if (atTimeout != TIMEOUT) {
            if (!sendATCommandAndCheckResponse(String.format("ATST%02X", TIMEOUT), "OK")) {
                System.out.printf("\nFailed to set adapter timeout");
                return false;
            }
            atTimeout = TIMEOUT;
        }

        if (! leaveDataMode()) {
            System.out.printf("\nFailed to close data mode");
            return false;
        }
        String commandString = HexString.asString(data, true) + "\r";
        System.out.printf("\n Sending CAN telegram: %s", commandString);
        // Flushing before the write keeps earlier received data from being read as the reply to
        // this telegram.
        flushReceiveBuffer();
        writeToStream(commandString);
        return true;
    }

    /**
     * Assembles one response from up to 20 telegrams, plus one for each 6 bytes of a multi-frame
     * payload, and answers a first frame with an FC. Consecutive frames must carry the expected
     * sequence nibble or are skipped; a payload left incomplete is not queued.
     */
    @Override
    protected void runCanReceiver() throws IOException, InterruptedException {
        byte src = 0x00;
        byte target = 0x00;
        int length, payloadPtr = 0, expectedFrameNo = 0;
        int ofs; //offset in payload, not in telegram
        byte[] payload = new byte[0];
        long starttime_millis = System.currentTimeMillis();
        byte pciType;
        int replyCount = 0; // CFs not received yet, waiting for next FC.

        // The bound grows with the payload once a first frame arrives; before that, the loop ends
        // as soon as no data is waiting.
        for (int i = 0; i < 20 + payload.length / 6; i++) {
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
                System.out.printf("\nAdapterException "+e);
                break;
            }

            // Unusable reads are retried until more than RESP_MAX_WAIT ms pass since the last
            // usable telegram.
            if (telegram == null || telegram.length < 3) {
                System.out.printf("\nNo data received (2)");
                if ((System.currentTimeMillis() - starttime_millis) > RESP_MAX_WAIT) break;
                continue;
            }
            starttime_millis = System.currentTimeMillis();
            pciType = (byte) ((telegram[2] >> 4) & 0x0f);
            if (payloadPtr == 0) { // first TELEGRAM (no PAYLOAD yet)
                expectedFrameNo = 0;
                src = telegram[0];
                target = telegram[1];
                if (pciType == 0) {
                    System.out.printf("\nReceived CAN single frame");
                    // Example: 12 F1 03 61 01 AA yields payload 61 01 AA, src 0x12 and target
                    // 0xF1.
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

                    if (telegram.length < 9) {
                        System.out.printf("\nInvalid CAN frame length %s", telegram.length);
                        continue;
                    }
                    // The length has 12 bits, the PCI low nibble then the next byte; a first frame
                    // carries 5 payload bytes, so shorter lengths are skipped.
                    length = ((telegram[2] & 0x0f) << 8) + (telegram[3] & 0xff);
                    if (length < 5) {
                        System.out.printf("\nWrong data length (2): %s", HexString.asString(telegram));
                        continue;
                    }
                    payload = new byte[length];
                    payloadPtr = 5;
                    for (ofs = 0; ofs < 5; ofs++) {
                        payload[ofs] = telegram[ofs + 4];
                    }
                    // The FC goes to the responder's address taken from the first frame; if it
                    // cannot be written, the response is abandoned and nothing is queued.
                    if (!sendFC(src, ELM_CAN_BLOCK_SIZE, ELM_CAN_SEP_TIME)) {
                        System.out.printf("\nSending FC failed");
                        return;
                    }
                    // replyCount 1 means one consecutive frame is expected before the next FC;
                    // expectedFrameNo 1 is the first consecutive frame's sequence nibble.
                    replyCount++;
                    expectedFrameNo = 1;
                } else {
                    System.out.printf("\nUnsupported CAN frame type: %s", pciType);
                    continue;
                }
            } else {
                // second and repeated TELEGRAM
                if (pciType == 2 && src == telegram[0] && target == telegram[1]) {
                    // Only low nibbles are compared, so the count wraps from 15 to 0 like the
                    // sender's; an out-of-order frame is skipped, not stored.
                    if ((telegram[2] & 0x0f) != (expectedFrameNo & 0x0f)) {
                        continue; // unexpected sequence number
                    }
                    System.out.printf("\nReceived consecutive CAN frame");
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
                    expectedFrameNo++;

                    // With block size 1, each consecutive frame that leaves data missing uses up
                    // the block, so another FC is sent. Example: a 20-byte response gets FCs after
                    // the first frame and after 11 and 17 bytes, but none after the last frame.
                    if(replyCount > 0 && payloadPtr < payload.length) {
                            replyCount--;
                            if(replyCount==0) {
                                if (!sendFC(src, ELM_CAN_BLOCK_SIZE, ELM_CAN_SEP_TIME)) {
                                    System.out.printf("\nSending FC failed");
                                    return;
                                }
                                replyCount++;
                            }
                    }
                }
            }
            if (payloadPtr >= payload.length) {
                break; // done
            }
        }
        // A started but unfinished payload is dropped and nothing is queued.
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
        // Lengths above 63 move to a fourth header byte after 0x80; shorter ones are ORed into the
        // first byte. Example: 64 bytes give 80, target, src, 40.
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
        // The crc of the rebuilt header and payload follows as the last queued byte.
        putToResponseQueue(crc(response));
    }

    /**
     * FC frame: the responder's address, 0x30 for continue, block size, separation time, and zero
     * padding to 8 bytes.
     */
    private boolean sendFC(byte target, int blockSize, int sep_time) throws IOException {
        System.out.printf("\nSending FC");
        byte[] canTelegram = new byte[8];
        canTelegram[0] = target;
        canTelegram[1] = 0x30; // CTS
        canTelegram[2] = (byte) (blockSize & 0xff);
        canTelegram[3] = (byte) (sep_time & 0xff);
        return sendCanTelegram(canTelegram);
    }
}
