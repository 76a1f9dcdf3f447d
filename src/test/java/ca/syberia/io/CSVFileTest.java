/*
 * Tests CSVFile over in-memory text: reading typed tokens across lines, marking and rewinding, and
 * splitting a line into fields.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class CSVFileTest {

    @Test
    void readsTokensOfEachKindThenEnds() throws IOException {
        final CSVFile csv = new CSVFile(new StringReader("a,b,,c\n1,2.5,x y\nrest,of,line\n"));
        assertEquals("a", csv.getStringToken());
        assertEquals("b", csv.getStringToken());
        // The test expects getNextToken to pass over the empty field between b and c, whereas
        // decodeCsvLine keeps empty fields.
        assertEquals("c", csv.getNextToken());
        assertEquals(1, csv.getIntToken());
        assertEquals(2.5, csv.getDoubleToken());
        assertEquals("x y", csv.getStringToken());
        // The rest of the line comes back whole, commas included.
        assertEquals("rest,of,line", csv.getLineIgnoringCommas());
        // The end of input is signalled by EOFException, not by a null token.
        assertThrows(EOFException.class, csv::getStringToken);
        csv.close();
    }

    @Test
    void skipsAndReturnsToAMark() throws IOException {
        final CSVFile csv = new CSVFile(new StringReader("a,b,c,d\n"));
        csv.skip(1);
        csv.setMark();
        assertEquals("b", csv.getStringToken());
        assertEquals("c", csv.getStringToken());
        csv.reset();
        assertEquals("b", csv.getStringToken());
        // Skipping more tokens than remain does not throw; the next read does.
        csv.skip(10);
        assertThrows(EOFException.class, csv::getStringToken);
    }

    @Test
    void decodesLinesKeepingEmptyFields() {
        // The space before b is dropped, and the empty field between the commas is kept.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, CSVFile.decodeCsvLine("a, b,,c"));
        assertArrayEquals(new String[] {"b", ""}, CSVFile.decodeCsvLine("a, b,,c", 1, 1));
        // Trailing commas give trailing empty fields, so "x,," yields three.
        assertArrayEquals(new String[] {"x", "", ""}, CSVFile.decodeCsvLine("x,,"));
        assertEquals(0, CSVFile.decodeCsvLine("a,b", 1, 1).length);
    }
}
