/*
 * Builds the main window around one CommunicatorLayer supplied by the caller. The constructor asks
 * the layer to prepare the port combo box, and the connect button later passes the chosen address
 * back to init. Only when that succeeds are the data field and send button enabled. Sending writes
 * the field's text as a UTF-8 payload and logs it together with the reply or the error. Closing
 * the window closes the layer before the program exits.
 */
package smet_configurator.gui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import smet_configurator.CommunicatorLayer;
import smet_configurator.Factory;
import smet_configurator.SmetException;

/**
 * The main window: the port (or address) to connect to, a packet to send, and a log of what was
 * sent and what came back.
 */
public class FrameMain extends JFrame {

    private final CommunicatorLayer com;
    final JPanel panelMain = new JPanel(new BorderLayout());
    final JComboBox<String> comboPort = new JComboBox<String>();
    final JButton buttonConnect = new JButton("Po\u0142\u0105cz");
    final JTextField fieldData = new JTextField(30);
    final JButton buttonSend = new JButton("Wy\u015blij");
    final JTextArea areaLog = new JTextArea(15, 50);

    public FrameMain(CommunicatorLayer com) throws SmetException {
        super("Konfigurator SMET");
        this.com = com;
        // Set before init, because a layer shows its error dialogs on this panel.
        Factory.setPanelMain(panelMain);

        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("initComboBox", comboPort);
        // With only "initComboBox" in the map, TcpLayer makes the box editable and fills in the
        // saved address; nothing is opened yet.
        com.init(configuration);

        JPanel panelPort = new JPanel();
        panelPort.add(comboPort);
        panelPort.add(buttonConnect);
        JPanel panelSend = new JPanel();
        panelSend.add(fieldData);
        panelSend.add(buttonSend);
        areaLog.setEditable(false);
        panelMain.add(panelPort, BorderLayout.NORTH);
        panelMain.add(new JScrollPane(areaLog), BorderLayout.CENTER);
        panelMain.add(panelSend, BorderLayout.SOUTH);
        setContentPane(panelMain);

        // Kept disabled until connect succeeds, so send never runs on a layer with no open
        // streams.
        fieldData.setEnabled(false);
        buttonSend.setEnabled(false);
        buttonConnect.addActionListener(e -> connect());
        buttonSend.addActionListener(e -> send());

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Runs before EXIT_ON_CLOSE ends the program, releasing the socket or port.
                FrameMain.this.com.close();
            }
        });
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void connect() {
        // An address typed in an editable box is in its editor until the box commits it.
        Object item = comboPort.isEditable() ? comboPort.getEditor().getItem() : comboPort.getSelectedItem();
        Map<String, Object> configuration = new HashMap<String, Object>();
        configuration.put("comName", item);
        try {
            // A failed init returns early, so the controls keep whatever state they had; a
            // repeated successful connect leaves them enabled.
            com.init(configuration);
        } catch (SmetException ex) {
            // The layer has shown the error dialog.
            return;
        }
        log("Po\u0142\u0105czono: " + item);
        fieldData.setEnabled(true);
        buttonSend.setEnabled(true);
    }

    private void send() {
        String text = fieldData.getText();
        log("> " + text);
        try {
            com.writeData(text.getBytes(StandardCharsets.UTF_8));
            // Waits up to two seconds for the first byte; readData may then block longer on the
            // layer's own read timeout, all on the event thread.
            if (com.waitForData(1, 2000)) {
                log("< " + new String(com.readData(), StandardCharsets.UTF_8));
            } else {
                log("Brak odpowiedzi");
            }
        } catch (IOException | InterruptedException ex) {
            // A read timeout, a checksum error, a missing marker or an interrupted wait each ends
            // up here as one log line.
            log("B\u0142\u0105d: " + ex.getMessage());
        }
    }

    private void log(String line) {
        areaLog.append(line + "\n");
    }
}
