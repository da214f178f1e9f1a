/*
 * Walks a settings file through its life: creation when the flag is true, typed reads of unset and
 * set keys, save, reload dropping unsaved changes, and a second manager reading the saved file.
 */
package norronia.propertymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PropertyManagerTest {

    @Test
    public void createsSetsSavesAndReloadsTheSettingsFile() throws Exception {
        File file = new File("target/settings-test.properties");
        // The file is deleted first so the test proves the constructor creates it.
        file.delete();

        PropertyManager properties = new PropertyManager(file.getPath(), true);
        assertTrue(file.exists());
        // An unset key reads as "", and as a boolean it reads false.
        assertEquals("", properties.getProperty("Interval"));
        assertFalse(properties.getPropertyAsBoolean("APNConfigured"));

        properties.setProperty("Interval", "300000");
        // "True", capitalised, still reads back as true below.
        properties.setProperty("APNConfigured", "True");
        properties.save();
        properties.setProperty("Unsaved", "x");
        // reload rereads the file, so the unsaved "Unsaved" key is lost.
        properties.reload();
        assertEquals("", properties.getProperty("Unsaved"));
        assertEquals(300000, properties.getPropertyAsInt("Interval"));
        assertTrue(properties.getPropertyAsBoolean("APNConfigured"));

        assertEquals("300000", new PropertyManager(file.getPath(), false).getProperty("Interval"));
    }

    /**
     * An unset key gives "", and reading "" as an int throws NumberFormatException, even when the
     * file is absent and not created.
     */
    @Test(expected = NumberFormatException.class)
    public void anUnsetNumberThrows() {
        new PropertyManager("target/absent.properties", false).getPropertyAsInt("Interval");
    }
}
