/*
 * Starts the desktop application on the Swing event thread. It loads the user properties, chooses
 * a look-and-feel from them, and shows a splash window. It then picks a TCP or serial communicator
 * from the "smet.tcp" property and hands it to the main frame, disposing of the splash once that
 * frame has been built.
 */
package calribex;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.BusinessBlackSteelSkin;
import org.pushingpixels.substance.api.watermark.SubstanceStripeWatermark;

import smet_configurator.CommunicatorLayer;
import smet_configurator.Factory;
import smet_configurator.TcpLayer;
import smet_configurator.gui.FrameMain;

public class Main {

    public static Splash splash;

    public static void main(final String[] args) {

        // Everything runs inside invokeLater, so the look-and-feel is installed before any
        // component, the splash included, is created.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                Factory.loadProperties();
                String lookName = Factory.getUserProperties().getProperty("smet.look");
                // Any set value other than "substanceXXX" selects the platform look-and-feel, and
                // its failures are ignored. A missing property or that exact value selects the
                // Substance skin.
                if (lookName != null && lookName.equals("substanceXXX") == false) {

                    String look = UIManager.getSystemLookAndFeelClassName();

                    try {
                        UIManager.setLookAndFeel(look);
                    } catch (InstantiationException e) {
                    } catch (ClassNotFoundException e) {
                    } catch (UnsupportedLookAndFeelException e) {
                    } catch (IllegalAccessException e) {
                    }
                } else {
                    SubstanceLookAndFeel.setSkin(new BusinessBlackSteelSkinX());

                    SubstanceLookAndFeel.setToUseConstantThemesOnDialogs(true);
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    UIManager.put("substancelaf.addWidgets", true);
                }
                splash = new Splash();

                try {
                    CommunicatorLayer com;
                    // parseBoolean yields true only for "true" in any letter case, so a missing or
                    // malformed property selects the serial layer.
                    boolean tcp = Boolean.parseBoolean(Factory.getUserProperties().getProperty("smet.tcp"));
                    if (tcp) {
                        com = new TcpLayer();
                    } else {
                        com = new RsLayer();
                    }

                    // If FrameMain throws, the stack trace is printed and the splash is never
                    // disposed.
                    new FrameMain(com);
                    splash.dispose();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private Main() {
    }

    /**
     * Same skin as its parent, except that it adds a stripe watermark.
     */
    private static class BusinessBlackSteelSkinX extends BusinessBlackSteelSkin {

        public BusinessBlackSteelSkinX() {
            watermark = new SubstanceStripeWatermark();
        }
    }
}
