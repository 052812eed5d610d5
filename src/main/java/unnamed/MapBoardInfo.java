/*
 * Fills a board description from a preference map. Every value is read through the owner's
 * readPref, so missing keys and empty strings fall back to the defaults given here.
 */
package unnamed;

import java.util.Map;

final class MapBoardInfo extends SessionManager.BoardInfo {
    final unnamed.SessionManager owner;
    final Map values;

    MapBoardInfo(unnamed.SessionManager owner, Map values) {
        this.owner = owner;
        this.values = values;
        timestamp = (Long) owner.readPref(values, "board.timestamp", 0);
        id = (String) owner.readPref(values, "board.id", null);
        analog = (Boolean) owner.readPref(values, "board.analog", true);
        width = (Integer) owner.readPref(values, "board.width", 0);
        height = (Integer) owner.readPref(values, "board.height", 0);
        serial = (String) owner.readPref(values, "board.serial", null);
        firmware = ((Long) owner.readPref(values, "board.firmware", 0)).intValue();
        // A stored Long is taken as the model number itself. An Integer is treated as a code, and
        // a code outside 1 to 3 leaves model at its default of 0.
        Object object = owner.readPref(values, "board.model", 0L);
        if (object instanceof Long) {
            model = (Long) object;
        } else {
            // Integer codes are mapped to model numbers.
            switch ((Integer) object) {
                case 1:
                    model = 102567706L;
                    break;
                case 2:
                    model = 102449404L;
                    break;
                case 3:
                    model = 102595606L;
                    break;
                default:
                    break;
            }
        }
    }
}
