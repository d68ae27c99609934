package smet_configurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * The user settings, kept in .smet.properties in the user's home folder, and the main window's
 * panel, which error dialogs take as their parent.
 */
public class Factory {

    private static final Properties userProperties = new Properties();
    private static JPanel panelMain;

    private Factory() {
    }

    /**
     * Replaces the settings with those in the file. A missing file leaves them empty.
     */
    public static void loadProperties() {
        userProperties.clear();
        File file = getPropertiesFile();
        if (file.exists() == false) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            userProperties.load(in);
        } catch (IOException ex) {
            Logger.getLogger(Factory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void storeProperties() {
        try (OutputStream out = new FileOutputStream(getPropertiesFile())) {
            userProperties.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(Factory.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static Properties getUserProperties() {
        return userProperties;
    }

    public static JPanel getPanelMain() {
        return panelMain;
    }

    public static void setPanelMain(JPanel panel) {
        panelMain = panel;
    }

    private static File getPropertiesFile() {
        return new File(System.getProperty("user.home"), ".smet.properties");
    }
}
