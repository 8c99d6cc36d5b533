/*
 * Round-trips named cases through XmlConfigStore's XML files and fills typed objects from the
 * string maps it reads back. A case is keyed by an attribute name and value; writing to an
 * existing key merges into that element. Reading fills a caller-supplied map and reports success
 * as a boolean. buildObject and ConfigReflector then turn those strings into field values of the
 * named class.
 */
package com.landicorp.com.testconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

/** XML config read and write, and building a config object from what was read. */
@RunWith(RobolectricTestRunner.class)
public class XmlConfigStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final XmlConfigStore store = new XmlConfigStore();

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key's missing value.
     */
    private static LinkedHashMap<String, Object> values(Object... pairs) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (int n = 0; n < pairs.length; n += 2) {
            map.put((String) pairs[n], pairs[n + 1]);
        }
        return map;
    }

    @Test
    public void writtenCaseReadsBackAndUpdatesInPlace() throws Exception {
        String file = new File(tmp.getRoot(), "cases.xml").getPath();
        store.writeXmlFromFile(file, "Cases", "name", "BtCtsSdk", values("openTime", 80, "isDisBond", true));
        store.writeXmlFromFile(file, "Cases", "name", "Other", values("openTime", 10));
        // Writing to BtCtsSdk again merges: openTime becomes 90, isDisBond is kept and scanTime is
        // added, with no second element made.
        store.writeXmlFromFile(file, "Cases", "name", "BtCtsSdk", values("openTime", 90, "scanTime", 3));

        LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
        assertTrue(store.updateConfigFromFile(file, "name", "BtCtsSdk", read));
        // Every value is read back as a string, whatever type was written.
        assertEquals(values("openTime", "90", "isDisBond", "true", "scanTime", "3"), read);
        String xml = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
        // Each case element carries one name="…" attribute, so counting that text gives the number
        // of cases: two, one per distinct name.
        assertEquals(2, xml.split("name=\"").length - 1);

        String other = new File(tmp.getRoot(), "other.xml").getPath();
        store.writeXml(other, "Cases", "name", "BtCtsSdk", values("openTime", 80));
        store.writeXml(other, "Cases", "name", "Other", values("openTime", 10));
        assertTrue(store.updateConfigFromFile(other, "name", "BtCtsSdk", new LinkedHashMap<String, Object>()));

        BtTestConfig config = (BtTestConfig) store.buildObject(BtTestConfig.class.getName(), read);
        assertEquals("90", config.openTime);
        assertEquals("true", config.isDisBond);
        // exchangeDataLength was not in the map, so the field keeps the 124 the class gives it.
        assertEquals(124, config.exchangeDataLength);
    }

    @Test
    public void missingFileCaseOrClassGiveNothing() throws Exception {
        String file = new File(tmp.getRoot(), "cases.xml").getPath();
        LinkedHashMap<String, Object> read = new LinkedHashMap<String, Object>();
        assertFalse(store.updateConfigFromFile(file, "name", "BtCtsSdk", read));
        assertFalse(store.updateConfig("no/such/resource.xml", "name", "BtCtsSdk", read));

        store.writeXmlFromFile(file, "Cases", "name", "BtCtsSdk", values("openTime", 80));
        // A case name that is absent and an attribute name that is absent both give false. The map
        // passed in stays untouched in every failing read.
        assertFalse(store.updateConfigFromFile(file, "name", "Missing", read));
        assertFalse(store.updateConfigFromFile(file, "id", "BtCtsSdk", read));
        assertTrue(read.isEmpty());
        // An unknown class name gives null rather than an exception.
        assertNull(store.buildObject("com.example.NoSuchConfig", values("openTime", "1")));
    }

    @Test
    public void textValuesBecomeTheFieldsTypes() {
        PersonRecord person = (PersonRecord) store.buildObject(PersonRecord.class.getName(),
                values("name", "Li Lei", "age", "31", "height", "180"));
        assertEquals("Li Lei", person.getName());
        assertEquals(31, person.getAge());

        // A value that cannot be parsed as the int field leaves the field as it was, without
        // throwing.
        ConfigReflector.setField(PersonRecord.class, person, "age", "not a number");
        assertEquals(31, person.getAge());
        // Field values come back typed (age as the Integer 31), and the height entry given earlier
        // appears nowhere among them.
        assertEquals(values("name", "Li Lei", "age", 31), ConfigReflector.getFieldValues(person));
    }
}
