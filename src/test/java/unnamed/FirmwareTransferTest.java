package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FirmwareTransfer's refusal of a file that is not a firmware image. (The transfer of a whole file over the board
 * link is FirmwareBoardLinkTest's, from the presenter.)
 */
public class FirmwareTransferTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test(expected = IOException.class)
    public void aFileNotNamedAsAFirmwareImageIsRefused() throws Exception {
        File file = folder.newFile("notes.txt");
        // Non-empty contents, so the refusal can only come from the name.
        Files.write(file.toPath(), new byte[100]);
        // The IOException must come from the constructor itself, before any transfer is set up.
        new FirmwareTransfer(true, file.getPath(), null);
    }
}
