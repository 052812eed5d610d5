package unnamed;

/** What the firmware-info web service answered ({@link FirmwareInfo}); a marker, callers cast to the concrete type. */
public interface UpdateInfo {
}
