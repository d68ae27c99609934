/*
 * Shows an undecorated, always-on-top 700 by 380 window centred on the screen. It holds a
 * background image from the classpath and an indeterminate progress bar layered above it. The
 * window becomes visible from its constructor and stays until the caller disposes of it.
 */
package calribex;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

public class Splash extends javax.swing.JFrame {

    /**
     * The size is set after initComponents, because pack() there sizes the window to its layout,
     * which would otherwise win.
     */
    public Splash() {
        initComponents();
        int width = 700;
        int height = 380;
        this.setSize(width, height);
        // Centres on the graphics environment's centre point, e.g. (960, 540) gives a top-left
        // corner at (610, 350).
        Point p = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        Dimension d = getSize();
        setLocation(p.x - d.width / 2, p.y - d.height / 2);
        this.setVisible(true);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLayeredPane1 = new javax.swing.JLayeredPane();
        jLabel1 = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();

        // Closing this window ends the whole application, not only the splash.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setAlwaysOnTop(true);
        setResizable(false);
        setUndecorated(true);

        // The image is loaded from /calribex/splash-tlo.jpg on the classpath when the splash is
        // built.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/calribex/splash-tlo.jpg")));
        jLabel1.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0), 2, true));
        jLabel1.setBounds(0, 0, 700, 370);
        jLayeredPane1.add(jLabel1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        jProgressBar1.setMaximum(1000);
        jProgressBar1.setIndeterminate(true);
        jProgressBar1.setRequestFocusEnabled(false);
        jProgressBar1.setVerifyInputWhenFocusTarget(false);
        // Absolute bounds inside the layered pane; the MODAL_LAYER keeps the bar drawn above the
        // image in DEFAULT_LAYER.
        jProgressBar1.setBounds(350, 199, 340, 15);
        jLayeredPane1.add(jProgressBar1, javax.swing.JLayeredPane.MODAL_LAYER);

        getContentPane().add(jLayeredPane1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLayeredPane jLayeredPane1;
    private javax.swing.JProgressBar jProgressBar1;
}
