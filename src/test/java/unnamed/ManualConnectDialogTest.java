package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.norletor.kapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connecting by a typed board id: the dialog takes only a whole, valid id and hands it to its host. */
@RunWith(RobolectricTestRunner.class)
public class ManualConnectDialogTest {

    /** Hosts the dialog as the advanced settings screen does. */
    public static class Host extends Activity implements ManualConnectDialogFragment.ManualConnectListener {
        /**
         * Every id the dialog hands on, in order; the test expects exactly one.
         */
        final List<String> boardIds = new ArrayList<>();

        @Override
        public void onConnect(String boardId) {
            boardIds.add(boardId);
        }
    }

    @Test
    public void onlyAWholeValidBoardIdIsTakenAndHandedOn() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ManualConnectDialogFragment fragment = new ManualConnectDialogFragment();
        fragment.show(host.getFragmentManager(), null);
        // Runs the show transaction now, so getDialog below is not null.
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText entry = dialog.findViewById(R.id.connect_manually_text_entry_field);
        // A real id built from a pairing address, so it passes the dialog's checks when whole.
        String boardId = new PairingAddress(AddressCodec.parse("00:1B:DC:0A:42:11")).toIdentifierString();

        assertFalse(connect.isEnabled());
        // A too-short prefix only keeps the button disabled. No error shows until a character is
        // invalid.
        entry.setText(boardId.substring(0, 9)); // too short
        assertFalse(connect.isEnabled());
        assertNull(entry.getError());
        entry.setText(boardId.substring(0, 9) + "U"); // not a board id character
        assertFalse(connect.isEnabled());
        assertNotNull(entry.getError());
        entry.setText(boardId);
        assertTrue(connect.isEnabled());

        // The click must hand the exact typed id to the host, and only once.
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(boardId), host.boardIds);
    }
}
