package solvitix.tools.export;

import torn.omea.framework.errors.OmeaException;
import torn.util.FileFormatException;

/** Takes the records read from an export file, one by one. */
public interface RecordConsumer {

    /**
     * An exception thrown here ends the import, and the remaining records are not read.
     */
    void consumeRecord(Record record) throws OmeaException, FileFormatException;
}
