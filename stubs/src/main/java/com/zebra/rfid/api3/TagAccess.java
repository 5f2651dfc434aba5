// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

import java.util.EnumSet;

/**
 * Access to tag memory. {@code new TagAccess()} only makes parameter objects; the reader's own
 * instance ({@code RFIDReader.Actions.TagAccess}) carries out reads, writes and locks on the tags in
 * the field. Banks are given in 16-bit words of four hex digits; the EPC starts at word 2 of the EPC
 * bank, after the CRC and PC words.
 */
public class TagAccess {

    private final RFIDReader reader;
    private volatile ReadAccessParams read;

    public TagAccess() {
        this(null);
    }

    TagAccess(RFIDReader reader) {
        this.reader = reader;
    }

    /**
     * Reads the given bank of every tag the running or next inventory reads, until that inventory
     * stops. Each read is then reported with op code ACCESS_OPERATION_READ, the bank and its data.
     */
    public void readEvent(ReadAccessParams params, Object accessFilter, Object antennaInfo) throws InvalidUsageException, OperationFailureException {
        reader().requireConnected();
        read = params;
    }

    /**
     * Writes to the tag answering with {@code tagId}; fails when no such tag is in the field.
     */
    public void writeWait(String tagId, WriteAccessParams params, Object accessFilter, Object antennaInfo) throws InvalidUsageException, OperationFailureException {
        reader().requireConnected();
        if (params.memoryBank != MEMORY_BANK.MEMORY_BANK_EPC) {
            throw new OperationFailureException("Memory bank " + params.memoryBank + " is read-only");
        }
        String data = params.writeData.substring(0, Math.min(params.writeData.length(), params.writeDataLength * 4));
        Handheld.writeEpc(tagId, params.offset - 2, data);
    }

    /**
     * Locks the tag answering with {@code tagId}; fails when no such tag is in the field. A locked EPC
     * can no longer be written.
     */
    public void lockWait(String tagId, LockAccessParams params, Object antennaInfo) throws InvalidUsageException, OperationFailureException {
        reader().requireConnected();
        Handheld.lock(tagId, params.fields.contains(LOCK_DATA_FIELD.LOCK_EPC_MEMORY));
    }

    private RFIDReader reader() throws InvalidUsageException {
        if (reader == null) {
            throw new InvalidUsageException("Not a reader's TagAccess");
        }
        return reader;
    }

    void endRead() {
        read = null;
    }

    /** What the reader reports for one read of the tag. */
    TagData read(Handheld.Tag tag) {
        ReadAccessParams params = read;
        if (params == null) {
            return new TagData(tag.epc, tag.rssi, null, null, null, null);
        }
        String bank = params.memoryBank == MEMORY_BANK.MEMORY_BANK_TID ? tag.tid : tag.epc;
        int first = params.memoryBank == MEMORY_BANK.MEMORY_BANK_TID ? 0 : 2;
        int start = Math.min(bank.length(), Math.max(0, (params.offset - first) * 4));
        int end = params.count == 0 ? bank.length() : Math.min(bank.length(), start + params.count * 4);
        return new TagData(tag.epc, tag.rssi, ACCESS_OPERATION_STATUS.ACCESS_SUCCESS,
                ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ, params.memoryBank, bank.substring(start, end));
    }

    /**
     * What to read: bank, first word and word count (0 for the rest of the bank).
     */
    public class ReadAccessParams {

        private int count;
        private int offset;
        private MEMORY_BANK memoryBank;

        public void setCount(int count) {
            this.count = count;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }
    }

    /**
     * What to write: bank, first word, data in hex and its length in words. The stand-in's tags
     * have access password 0, so any password is accepted.
     */
    public class WriteAccessParams {

        private long accessPassword;
        private int writeDataLength;
        private MEMORY_BANK memoryBank;
        private int offset;
        private String writeData;

        public void setAccessPassword(long accessPassword) {
            this.accessPassword = accessPassword;
        }

        public void setWriteDataLength(int writeDataLength) {
            this.writeDataLength = writeDataLength;
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setWriteData(String writeData) {
            this.writeData = writeData;
        }
    }

    /**
     * What to lock. Of the fields, the stand-in's tags model only the EPC memory lock (the TID is
     * read-only anyway).
     */
    public class LockAccessParams {

        private long accessPassword;
        private final EnumSet<LOCK_DATA_FIELD> fields = EnumSet.noneOf(LOCK_DATA_FIELD.class);

        public void setAccessPassword(long accessPassword) {
            this.accessPassword = accessPassword;
        }

        public void setLockPrivilege(LOCK_DATA_FIELD field, LOCK_PRIVILEGE privilege) {
            fields.add(field);
        }
    }
}
