/*
 * Checks that a logger fetched by name, with no reference kept, still reports two handlers after a
 * garbage collection is requested.
 */
package solvitix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DesignerLoggerTest {

    @Test
    void aLoggerKeepsItsHandlersAfterAGarbageCollection() {
        DesignerLogger.getLogger("solvitix.test");
        System.gc();
        assertEquals(2, DesignerLogger.getLogger("solvitix.test").getHandlers().length);
    }
}
