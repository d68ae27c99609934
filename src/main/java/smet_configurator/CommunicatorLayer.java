package smet_configurator;

import java.io.IOException;
import java.util.Map;

/**
 * A link to the device. init with "initComboBox" fills the given combo box with the addresses to
 * choose from; init with "comName" opens the chosen one.
 */
public interface CommunicatorLayer {

    void init(Map<String, Object> configuration) throws SmetException;

    int availableToRead() throws IOException;

    byte[] readData() throws IOException;

    boolean writeData(byte[] data) throws IOException;

    boolean waitForData(int minAvailableBytes, int timeoutMilis) throws IOException, InterruptedException;

    void close();

    int getMaxError();
}
