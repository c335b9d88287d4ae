/*
 * Runs on its own thread and talks to a Bluetooth device over an RFCOMM socket. It can measure the
 * device's battery, read its version and serial number, or write a firmware image parsed from an
 * Intel HEX stream. The run loop dispatches on a volatile state that the UI sets through
 * startProgramming and startReadVersion. Each action resets that state to IDLE, opens a fresh
 * socket, runs its request sequence and reports through the listener. Programming runs in a fixed
 * order (bootloader, programming info, hex parsing, erase, page writes, page read-back), because
 * each step uses sizes and data stored by the earlier ones.
 */
package com.synoto.synoto.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.synoto.synoto.DataService;
import com.synoto.synoto.util.BTSampleRate;
import com.synoto.synoto.util.BluetoothConnector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareProgrammer extends Thread {
    /**
     * The socket and its two streams are replaced by each action and closed by disconnect. Every
     * read and write helper goes through them, so they are only meaningful between an action's
     * socket connect and its disconnect.
     */
    private BluetoothSocket mSocket;
    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Written by the UI thread through the start methods and read by run on this thread, hence
     * volatile. Each action resets it to IDLE so that run performs the request once.
     */
    private volatile State mState = State.IDLE;
    /**
     * Read to its end and closed by verifyProgramFile.
     */
    private InputStream mFirmwareInputStream;
    private BluetoothAdapter mBtAdapter;
    private String mConnectAddress;
    /**
     * Filled by requestProgrammingInfo, and mFirmwareInfo below by verifyProgramFile. The erase,
     * write and verify steps need both set first.
     */
    private ProgrammingInfo mProgrammingInfo;
    private FirmwareInfo mFirmwareInfo;
    private OnStateChangeListener mOnStateChangeListener;

    /**
     * Only changes the state. The worker thread picks it up on its next loop pass, within about 10
     * ms while idle.
     */
    public void startProgramming() {
        mState = State.PROGRAMMING;
    }

    /**
     * Works like startProgramming, but selects the version read.
     */
    public void startReadVersion() {
        mState = State.READ_VERSION;
    }

    /**
     * The callbacks are invoked on the programmer's own thread, so implementations that touch
     * views must hand the work to the main thread.
     */
    public interface OnStateChangeListener {
        void onChange(String stateTxt);

        void onError(String errorTxt);

        void onResult(double result);

        void onVersionResult(VersionDetails result);

        void onSuccess();
    }

    /**
     * Starting in BATTERY_CHECK means the started thread first connects and measures the battery.
     * Programming waits for startProgramming.
     */
    public FirmwareProgrammer(String address, InputStream firmwareInputStream, OnStateChangeListener l) {
        mFirmwareInputStream = firmwareInputStream;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectAddress = address;
        mState = State.BATTERY_CHECK;
        mOnStateChangeListener = l;
    }

    /**
     * Sends the eight-byte bootloader command and waits up to 1 s for an 's' ack. Stale input is
     * drained once beforehand so an old byte cannot pass as the ack.
     */
    private void openBootloader() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Open bootloader ...");
        clearInputStreamBuffer();
        boolean success = false;
        int retry = 0;
        while (!success) {
            Log.d("FirmwareProgrammer", "open bootloader...");
            write(new byte[]{'x', 'B', 'a', 't', 'B', 'o', 'o', 't'});
            success = receiveAck();
            // retry++ compares before incrementing, so the fifth unacknowledged try (retry 4)
            // throws.
            if (!success && retry++ > 3) {
                throw new ProgrammingError("bootloader could not be loaded");
            }
        }
        Log.d("FirmwareProgrammer", "open bootloader successful");
    }

    /**
     * Sends "Go", waits a second, then drains whatever the device sent meanwhile so the next
     * command's reply starts clean. No acknowledgement is checked.
     */
    private void openRuntime() throws IOException, ProgrammingError, InterruptedException {
        clearInputStreamBuffer();
        Log.d("FirmwareProgrammer", "opening runtime (Go)");
        write('G');
        write('o');
        Thread.sleep(1000);
        clearInputStreamBuffer();
    }

    /**
     * Reads a fixed-layout reply to 'v': five version bytes, one separator byte, then seven serial
     * bytes. Each byte has read's own 1 s timeout, so a short reply raises a ProgrammingError.
     */
    private VersionDetails requestVersion() throws IOException, ProgrammingError, InterruptedException {
        Log.d("FirmwareProgrammer", "requesting version ...");
        openRuntime();
        write('v');
        byte[] version = new byte[5];
        for(int i = 0; i < 5; i++) {
            version[i] = read();
        }

        //Skip the separator byte
        read();

        byte[] serialNumber = new byte[7];
        for(int i = 0; i < 7; i++) {
            serialNumber[i] = read();
        }

        Log.d("FirmwareProgrammer", "version: " + new String(version) + "|" + new String(serialNumber));
        return new VersionDetails(new String(version),new String(serialNumber));
    }

    /**
     * Expects a comma followed by four ASCII characters that parse as a number, which is then
     * scaled by DataService.YVALUE_FACTOR. For a reply ending in ",1234" the result is 1234 times
     * that factor. Non-numeric characters raise NumberFormatException, which run reports.
     */
    private double requestVoltage() throws IOException, ProgrammingError, InterruptedException {
        Log.d("FirmwareProgrammer", "requesting voltage info ...");
        write(BTSampleRate.RATE_BATTV.charToSend);

        // Discards bytes up to and including the first comma. Each byte still has the 1 s read
        // timeout, so a reply with no comma ends in a ProgrammingError.
        while(read() != ',' ) {

        }
        byte[] currentNumber = new byte[] {read(),read(),read(),read()};

        double voltage = DataService.YVALUE_FACTOR;
        voltage *= Double.parseDouble(new String(currentNumber, 0, 4));
        Log.d("FirmwareProgrammer", "voltage info: " + voltage);

        return voltage;
    }

    /**
     * Sends 'i' and parses two version bytes followed by three little-endian 16-bit values, then
     * expects an 's' ack. Up to seven attempts are made before it throws. These reads block with
     * no timeout, unlike read().
     */
    private void requestProgrammingInfo() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Request programming info ...");
        boolean success = false;
        mProgrammingInfo = new ProgrammingInfo();
        int retry = 0;
        int versionMajor = -1;
        int versionMinor = -1;
        while (!success) {
            Log.d("FirmwareProgrammer", "requesting programming info ...");
            write('i');

            // These two values are only logged; -1 would mean the stream had ended.
            versionMajor = mInStream.read();
            versionMinor = mInStream.read();
            mProgrammingInfo.maxApplicationSize = readNumber2();
            mProgrammingInfo.pageSize = readNumber2();
            mProgrammingInfo.applicationStart = readNumber2();
            success = receiveAck();

            if (!success && retry++ > 5) {
                throw new ProgrammingError("could not receive programming info");
            }
        }
        // The page size is the stride of the write and verify loops. Zero would keep them on one
        // page, and -1 is the unset default, so both are rejected.
        if (mProgrammingInfo.pageSize <= 0) {
            throw new ProgrammingError("Invalid page size");
        }
        String s = "\tVersion: "+versionMajor + "."+ versionMinor+"\n";
        s += "\tmaxApplicationSize: "+mProgrammingInfo.maxApplicationSize+"\n";
        s += "\tpageSize: "+mProgrammingInfo.pageSize+"\n";
        s += "\tapplicationStart: "+mProgrammingInfo.applicationStart+"\n";
        Log.d("FirmwareProgrammer", "Programming info: \n"+s);
    }

    /**
     * Parses the Intel HEX firmware into programData, a buffer twice maxApplicationSize pre-filled
     * with 0xFF, so any byte no record covers is written as 0xFF. Data records are copied at their
     * 16-bit addresses while the lowest and highest addresses are tracked. An end-of-file record
     * then fixes programStart and programSize. The image is rejected unless it starts at
     * applicationStart, fits maxApplicationSize and ended with an end-of-file record.
     */
    private void verifyProgramFile() throws IOException, ProgrammingError {
        mOnStateChangeListener.onChange("Verifying program load.  Do not power off...");
        mFirmwareInfo = new FirmwareInfo();
        InputStream fis = mFirmwareInputStream;
        mFirmwareInfo.programData = new byte[mProgrammingInfo.maxApplicationSize * 2];

        final char HEX_START_CODE = ':';
        boolean result = false;
        int maxAddress = 0;
        int minAddress = Integer.MAX_VALUE;

        for (int i = 0; i < mFirmwareInfo.programData.length; i++) {
            mFirmwareInfo.programData[i] = (byte) 0xFF;
        }

        // Each pass handles one record. Only data records and type 3 loop back; every other type
        // ends parsing.
        while (fis.available() > 0)// Loop until some condition is met (ie: end of stream)
        {
            // read until first HEX_START_CODE
            while (fis.available() > 0) {
                int startCode = fis.read();
                if (startCode == HEX_START_CODE) {
                    break;
                }
            }
            // Fields are ASCII hex. For ":0300300002337A1E" this gives byteCount 3, address 0x30
            // and type 0, so bytes 0x02, 0x33 and 0x7A land at indices 48 to 50.
            int byteCount = readHexNumber(fis, 2);
            int address = readHexNumber(fis, 4);
            int recordType = readHexNumber(fis, 2);

            Log.d("FirmwareProgrammer", byteCount + "|" + address + "|" + recordType);
            int currAddress;
            switch (recordType) {
                case 0://Data Record
                    currAddress = address;
                    for (int i = 0; i < byteCount; i++) {
                        int dataByte = readHexNumber(fis, 2);
                        // Any index outside programData throws, so a record cannot write past the
                        // buffer.
                        if (currAddress < 0 || currAddress >= mFirmwareInfo.programData.length) {
                            throw new ProgrammingError("Address out of range in the hex file");
                        }
                        mFirmwareInfo.programData[currAddress] = (byte) dataByte;
                        if (currAddress > maxAddress) {
                            maxAddress = currAddress;
                        }
                        if (currAddress < minAddress) {
                            minAddress = currAddress;
                        }
                        currAddress++;
                    }
                    continue;
                case 1://End Of File Record
                    mFirmwareInfo.programStart = minAddress;
                    // Highest minus lowest address, one less than the covered span. Data at 0x100
                    // through 0x1FF gives start 256 and size 255.
                    mFirmwareInfo.programSize = maxAddress - minAddress;
                    result = true;
                    break;
                case 2://Extended Segment Address Record
                    // Address-extension and start-address records end parsing with result false,
                    // which leads to the final "could not be loaded" error.
                    Log.e("FirmwareProgrammer", "Found a Extended Segment Address code in the hex file!");
                    result = false;
                    break;
                case 3://Start Segment Address Record, skipped
                    continue;
                case 4://Extended Linear Address Record
                    Log.e("FirmwareProgrammer", "Found a Extended Linear Address code in the hex file!");
                    result = false;
                    break;
                case 5://Start Linear Address Record
                    Log.e("FirmwareProgrammer", "Found a Start Linear Address code in the hex file!");
                    result = false;
                    break;
                default:
                    Log.e("FirmwareProgrammer", "Illegal record type in the hex file!");
                    result = false;
                    break;
            }
            // Reached by every case that breaks out of the switch, so parsing stops at the first
            // end-of-file or unsupported record.
            break;
        }

        fis.close();
        String s = "\tprogramSize=" + mFirmwareInfo.programSize;
        s += "\n\tprogramStart=" + mFirmwareInfo.programStart;
        Log.d("FirmwareProgrammer", "Firmware loaded: \n" + s);
        // If no data record was seen, minAddress is still Integer.MAX_VALUE, so the start-address
        // check fails first.
        if (mFirmwareInfo.programStart != mProgrammingInfo.applicationStart) {
            throw new ProgrammingError("Start address not valid");
        } else if (mFirmwareInfo.programSize > mProgrammingInfo.maxApplicationSize) {
            throw new ProgrammingError("Application size maximum limit reached");
        } else if (!result) {
            throw new ProgrammingError("Firmware could not be loaded correctly");
        }
    }

    /**
     * Waits up to 1 s for one byte, polling every 10 ms, and throws on timeout. Each call gets its
     * own window, so an n-byte reply may take up to n seconds.
     */
    private byte read() throws IOException, InterruptedException, ProgrammingError {
        long untilTime = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < untilTime) {
            if (mInStream.available() > 0) {
                return (byte) mInStream.read();
            } else {
                Thread.sleep(10);
            }
        }
        throw new ProgrammingError("read timeout reached");
    }

    /**
     * Reads two bytes into a zeroed four-byte buffer and decodes it little-endian. Bytes 0x40,
     * 0x01 give 0x0140 = 320, and the result is always 0 to 65535. A closed stream raises
     * EOFException.
     */
    private int readNumber2() throws IOException {
        byte[] buffer = new byte[4];
        new DataInputStream(mInStream).readFully(buffer, 0, 2);
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    /**
     * Parses size ASCII hex digits from the file. Non-hex characters raise NumberFormatException,
     * and a truncated file raises EOFException.
     */
    private int readHexNumber(InputStream fis, int size) throws IOException {
        byte[] buffer = new byte[size];
        new DataInputStream(fis).readFully(buffer, 0, size);
        return Integer.parseInt(new String(buffer), 16);
    }

    private boolean receiveAck() throws IOException, InterruptedException {
        return this.receiveAck(1000);
    }

    /**
     * Scans incoming bytes until an 's' arrives or the timeout passes; other bytes are logged and
     * dropped, so noise before the ack is tolerated. It returns false rather than throwing,
     * leaving each caller to choose how often to retry.
     */
    private boolean receiveAck(int timeout) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        long untilTime = startTime + timeout;
        byte[] buffer = new byte[1];
        while (System.currentTimeMillis() < untilTime) {
            if (mInStream.available() > 0) {
                int size = mInStream.read(buffer, 0, buffer.length);
                if (size == 1 && (buffer[0] == 's')) {
                    return true;
                } else {
                    Log.d("FirmwareProgrammer", "ack answer: (" + size + ") " + new String(buffer) + " int:" + (buffer[0] & 0xFF));
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Reads the firmware version and serial number
     * @throws IOException If the Bluetooth device is not found (e.g. turned off)
     */
    private void readVersion() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Checking battery ...");
        // Resetting to IDLE before the blocking work makes run do this once. A start call made
        // meanwhile is kept for the next pass.
        mState = State.IDLE;
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mConnectAddress);
        mSocket = device.createRfcommSocketToServiceRecord(BluetoothConnector.MY_UUID);
        Log.d("FirmwareProgrammer", "connecting to device " + mConnectAddress);
        // connect blocks until the RFCOMM link is up or throws IOException, which run reports as
        // an input/output error.
        mSocket.connect();
        Log.d("FirmwareProgrammer", "connected");
        mInStream = mSocket.getInputStream();
        mOutStream = mSocket.getOutputStream();

        VersionDetails result = requestVersion();
        disconnect();
        mOnStateChangeListener.onVersionResult(result);
    }

    /**
     * Measures the battery voltage of the device
     * @throws IOException If the Bluetooth device is not found (e.g. turned off)
     */
    private void checkBattery() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Checking battery ...");
        mState = State.IDLE;
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mConnectAddress);
        mSocket = device.createRfcommSocketToServiceRecord(BluetoothConnector.MY_UUID);
        Log.d("FirmwareProgrammer", "connecting to device " + mConnectAddress);
        mSocket.connect();
        Log.d("FirmwareProgrammer", "connected");
        mInStream = mSocket.getInputStream();
        mOutStream = mSocket.getOutputStream();

        // The "Go" step and its one-second drain come before the request, as they do for version
        // reads.
        openRuntime();
        double result = requestVoltage();
        disconnect();
        mOnStateChangeListener.onResult(result);
    }

    /**
     * Closes the socket before its streams. The null checks cover run calling this after an error
     * when no action has opened a socket yet.
     */
    private void disconnect() throws IOException {
        Log.d("FirmwareProgrammer", "disconnecting");
        if (mSocket != null) {
            mSocket.close();
        }
        if (mInStream != null) {
            mInStream.close();
        }
        if (mOutStream != null) {
            mOutStream.close();
        }
    }

    /**
     * Opens the bootloader, requests programming info, verifies program file, erases and programs memory, and verifies program
     * @throws IOException If the Bluetooth device is not found (e.g. turned off)
     */
    private void connect() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Connecting ...");
        mState = State.IDLE;
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mConnectAddress);
        mSocket = device.createRfcommSocketToServiceRecord(BluetoothConnector.MY_UUID);
        Log.d("FirmwareProgrammer", "connecting to device " + mConnectAddress);
        mSocket.connect();
        Log.d("FirmwareProgrammer", "connected");
        mInStream = mSocket.getInputStream();
        mOutStream = mSocket.getOutputStream();
        // Order matters: parsing needs the sizes from programming info, and erase, write and
        // verify need the parsed image.
        openBootloader();
        requestProgrammingInfo();
        verifyProgramFile();
        eraseMemory();
        programMemory();
        verifyProgramLoad();
        disconnect();
        // Only reached once read-back verification has passed and the socket is closed.
        mOnStateChangeListener.onSuccess();
    }

    /**
     * Walks the same pages as programMemory, starting at applicationStart. It reads each page back
     * with 'r' plus a 16-bit address sent low byte first, and compares every byte with
     * programData. It then checks the device's 16-bit checksum against the sum of the received
     * bytes.
     */
    private void verifyProgramLoad() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Verifying program load.  Do not power off ...");
        int pageAddress = mProgrammingInfo.applicationStart;
        int i = 0;
        int pageNo = 0;
        byte[] readData = new byte[mProgrammingInfo.applicationStart + mProgrammingInfo.maxApplicationSize];
        while (true) {
            // Only the low 16 bits of the address are sent; the masks drop any higher bits.
            int addressLSB = pageAddress & 0xFF;
            int addressMSB = (pageAddress & 0xFF00) >> 8;
            byte addressLSBb = (byte) addressLSB;
            byte addressMSBb = (byte) addressMSB;
            Log.d("FirmwareProgrammer", "address bytes: " + addressLSB + "/" + addressMSB);
            int checksum = 0;
            // Checked before sending so a page never indexes past either buffer.
            if (pageAddress < 0
                    || pageAddress + mProgrammingInfo.pageSize > readData.length
                    || pageAddress + mProgrammingInfo.pageSize > mFirmwareInfo.programData.length) {
                throw new ProgrammingError("Page address out of range");
            }
            write(new byte[]{'r', addressLSBb, addressMSBb});
            for (i = 0; i < mProgrammingInfo.pageSize; i++) {
                byte b = read();
                readData[pageAddress + i] = b;
                int dataInt = b & 0xFF;
                checksum += dataInt;
                if (mFirmwareInfo.programData[pageAddress + i] != readData[pageAddress + i]) {
                    throw new ProgrammingError("read program data does not match written data at address " + (pageAddress + i));
                }
            }
            int checksumReceived = (read() & 0xFF);
            checksumReceived |= (read() & 0xFF) << 8;
            receiveAck();

            // Summing unsigned bytes and masking to 16 bits matches what programMemory sends. The
            // device's value arrives low byte first.
            checksum &= 0xFFFF;
            if (checksum != checksumReceived) {
                throw new ProgrammingError("Checksum failed while verifing programmed data (" + checksum + "/" + checksumReceived + ")");
            }
            Log.d("FirmwareProgrammer", "Verify program: page " + pageNo + " checked");
            pageAddress += mProgrammingInfo.pageSize;
            // With start 256, size 255 and page size 128, pages at 256 and 384 are checked, then
            // 512 > 511 ends the loop.
            if (pageAddress > mFirmwareInfo.programSize + mFirmwareInfo.programStart) {
                Log.d("FirmwareProgrammer", "Verify program completed successfully");
                return;
            }
            pageNo++;
        }
    }

    /**
     * Writes the image page by page: 'w', the page address low byte first, pageSize data bytes,
     * then the 16-bit sum of those bytes low byte first. It then waits up to 5 s for an ack. Four
     * missed acks in a row throw, and each success resets the count.
     */
    private void programMemory() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Programming memory.  Do not power off...");
        int pageAddress = mProgrammingInfo.applicationStart;
        int retry = 0;
        int i = 0;
        int pageNo = 0;
        while (true) {
            int addressLSB = pageAddress & 0xFF;
            int addressMSB = (pageAddress & 0xFF00) >> 8;
            byte addressLSBb = (byte) addressLSB;
            byte addressMSBb = (byte) addressMSB;
            Log.d("FirmwareProgrammer", "address bytes: " + addressLSB + "/" + addressMSB);
            int checksum = 0;
            if (pageAddress < 0 || pageAddress + mProgrammingInfo.pageSize > mFirmwareInfo.programData.length) {
                throw new ProgrammingError("Page address out of range");
            }
            write(new byte[]{'w', addressLSBb, addressMSBb});

            for (i = 0; i < mProgrammingInfo.pageSize; i++) {
                byte data = mFirmwareInfo.programData[pageAddress + i];
                // Single-byte writes do not flush; the flushing checksum write below pushes the
                // whole page out.
                write(data);
                int dataInt = data & 0xFF;
                checksum += dataInt;
            }
            // For 64 bytes of 0xFF the sum is 16320 = 0x3FC0, sent as 0xC0 then 0x3F. The address
            // variables are reused to hold the checksum bytes.
            checksum &= 0xFFFF;
            addressLSB = checksum & 0xFF;
            addressMSB = (checksum & 0xFF00) >> 8;
            addressLSBb = (byte) addressLSB;
            addressMSBb = (byte) addressMSB;
            write(new byte[]{addressLSBb, addressMSBb});
            Log.d("FirmwareProgrammer", "checksum bytes: " + addressLSB + "/" + addressMSB);
            Log.d("FirmwareProgrammer", "Program memory: page " + pageNo + " written. Wait for ack");
            if (receiveAck(5000)) {
                // Only an acknowledged page advances; after a miss the same page is sent again.
                pageAddress += mProgrammingInfo.pageSize;
                if (pageAddress > mFirmwareInfo.programSize + mFirmwareInfo.programStart) {
                    break;
                }
                retry = 0;
                pageNo++;
            } else {
                retry++;
                if (retry == 4) {
                    throw new ProgrammingError("Program not possible");
                }
                Log.e("FirmwareProgrammer", "Program memory: no ack received, retry...");
            }
        }
        Log.d("FirmwareProgrammer", "Program memory finished successfully");
    }

    /**
     * Sends 'e' up to five times, waiting 5 s each time for an ack, and throws if none arrives.
     */
    private void eraseMemory() throws IOException, ProgrammingError, InterruptedException {
        mOnStateChangeListener.onChange("Erase memory ...");
        int retry = 0;
        Log.d("FirmwareProgrammer", "erase memory ...");
        do {
            write('e');
            if (receiveAck(5000)) {
                Log.d("FirmwareProgrammer", "erased memory successfully");
                return;
            }
        } while (++retry < 5);

        throw new ProgrammingError("Could not erase memory");
    }

    /**
     * Discards bytes already buffered so stale replies cannot be taken as the answer to the next
     * command. If data keeps arriving for over a second, it throws instead of looping on.
     */
    private void clearInputStreamBuffer() throws IOException, ProgrammingError {
        Log.d("FirmwareProgrammer", "clearInputStreamBuffer");
        long untilTime = System.currentTimeMillis() + 1000;
        while (mInStream.available() > 0) {
            mInStream.read();
            if (System.currentTimeMillis() > untilTime) {
                throw new ProgrammingError("stream is not empty");
            }
        }
        Log.d("FirmwareProgrammer", "... cleared");
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits of the char. Neither single-value overload
     * flushes.
     */
    public void write(char charToSend) throws IOException {
        mOutStream.write(charToSend);
    }

    public void write(byte b) throws IOException {
        mOutStream.write(b);
    }

    /**
     * The only overload that flushes, so multi-byte commands and the page checksum go out
     * immediately.
     */
    public void write(byte[] b) throws IOException {
        mOutStream.write(b);
        mOutStream.flush();
    }

    /**
     * Loops until STOP and polls every 10 ms while IDLE. An error is reported and the connection
     * closed, then the thread keeps waiting for the next state; an interrupt ends it.
     */
    @Override
    public void run() {
        // IDLE has no case, so an idle pass only sleeps. Each action sets IDLE itself before it
        // starts working.
        while (mState != State.STOP) {
            try {
                switch (mState) {
                    case PROGRAMMING:
                        connect();
                        break;
                    case BATTERY_CHECK:
                        checkBattery();
                        break;
                    case READ_VERSION:
                        readVersion();
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                mOnStateChangeListener.onError("Input/Output error");
                try {
                    disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (ProgrammingError | NumberFormatException e) {
                e.printStackTrace();
                mOnStateChangeListener.onError(e.toString());
                try {
                    disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                mOnStateChangeListener.onError("Unknown error");
                mState = State.STOP;
                try {
                    disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mOnStateChangeListener.onError("Unknown error");
                mState = State.STOP;
            }
        }
    }

    /**
     * STOP is set only by run on interrupt; the other values select what run does next.
     */
    enum State {
        IDLE,
        BATTERY_CHECK,
        PROGRAMMING,
        STOP,
        READ_VERSION
    }

    /**
     * Filled by verifyProgramFile and read by the write and verify loops.
     */
    static class FirmwareInfo {
        int programSize;   // The size of what is in the memory array
        byte[] programData;  // The data to program into the device
        int programStart;   // The start position to program into
    }

    /**
     * Values reported by the bootloader; -1 marks a field not yet received.
     */
    static class ProgrammingInfo {
        int maxApplicationSize;    //Maximum application size
        int pageSize;    //The page size of the memory in this device
        int applicationStart;    //The location in program memory where the application starts

        public ProgrammingInfo() {
            maxApplicationSize = -1;
            pageSize = -1;
            applicationStart = -1;
        }
    }
}
