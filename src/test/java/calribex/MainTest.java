/*
 * Starts the whole program with a chosen settings file in a temporary home folder. It then checks
 * the look and feel picked and which transport was built. The transport is told apart by the port
 * combo box: TcpLayer makes it editable, while the serial start is expected to leave it fixed.
 * Each test leaves the main window up, so closeFrames disposes it afterwards.
 */
package calribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.BusinessBlackSteelSkin;
import org.pushingpixels.substance.api.watermark.SubstanceStripeWatermark;

import smet_configurator.Factory;
import smet_configurator.gui.FrameMain;

public class MainTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void closeFrames() throws Exception {
        // Disposal runs on the event thread and is waited for, so the next test starts with no
        // main window left.
        SwingUtilities.invokeAndWait(() -> {
            // The splash is disposed already, and Substance's progress bar fails a second time.
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof FrameMain) {
                    frame.dispose();
                }
            }
        });
    }

    @Test
    public void startsTheMainWindowInTheSubstanceSkinOverTheSerialPort() throws Exception {
        start("");
        assertTrue(SubstanceLookAndFeel.getCurrentSkin() instanceof BusinessBlackSteelSkin);
        assertTrue(SubstanceLookAndFeel.getCurrentSkin().getWatermark() instanceof SubstanceStripeWatermark);
        assertFalse(comboBox().isEditable());
    }

    @Test
    public void anotherLookNameGivesTheSystemLook() throws Exception {
        start("smet.look=system\nsmet.tcp=true\n");
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
    }

    @Test
    public void tcpSettingGivesTheTcpTransport() throws Exception {
        start("smet.tcp=true\n");
        assertTrue(comboBox().isEditable());
    }

    // Starts the program with these settings and waits until its start-up has run.
    private void start(String settings) throws Exception {
        // Points the settings file at the temporary folder before the program reads it.
        System.setProperty("user.home", home.getRoot().getPath());
        Files.write(new File(home.getRoot(), ".smet.properties").toPath(), settings.getBytes());
        Main.main(new String[0]);
        // An empty task returns only after every event queued before it has run.
        SwingUtilities.invokeAndWait(() -> {
        });
        boolean mainWindowUp = false;
        for (Frame frame : Frame.getFrames()) {
            mainWindowUp |= frame instanceof FrameMain && frame.isShowing();
        }
        assertTrue(mainWindowUp);
        // Start-up must also have taken its splash down.
        assertFalse("splash left up", Main.splash.isDisplayable());
    }

    private JComboBox<?> comboBox() {
        // Component 0 of the panel is the port row, added first in FrameMain, and that row's
        // component 0 is the combo box.
        return (JComboBox<?>) ((Container) Factory.getPanelMain().getComponent(0)).getComponent(0);
    }
}
