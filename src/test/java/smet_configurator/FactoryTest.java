/*
 * Checks that a missing settings file loads as empty settings. It also checks that a stored value
 * survives clearing memory and reloading from the temporary home folder.
 */
package smet_configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FactoryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void storedSettingsComeBackAndAMissingFileIsNoError() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        Factory.loadProperties();
        assertTrue(Factory.getUserProperties().isEmpty());

        Factory.getUserProperties().put("smet.rs", "/dev/ttyS1");
        Factory.storeProperties();
        // Clearing first makes the assertion depend on the file rather than on memory.
        Factory.getUserProperties().clear();
        Factory.loadProperties();
        assertEquals("/dev/ttyS1", Factory.getUserProperties().getProperty("smet.rs"));
    }
}
