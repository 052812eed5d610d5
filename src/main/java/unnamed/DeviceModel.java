/*
 * Holds a fixed table of device model descriptors. Each entry pairs a display name with an
 * unsigned 32-bit firmware code and per-model file properties. The private constructor means
 * instances exist only in the static table. Equality and hashing depend on the firmware code
 * alone, and toString returns the name.
 */
package unnamed;

/**
 * Defines a mapping of device model identity numbers and names (one direction!), as well as some properties.
 */
public final class DeviceModel {

    public static final DeviceModel[] MODELS = {
            new DeviceModel("kapp42", 102449401L, "K", "F03", 0x15d7, 0x234b, 0x00, true, ".SMZ", "application/octet-stream", Integer.MAX_VALUE, 1),
            new DeviceModel("kapp84", 102595606L, "Z", "G01", 0x4593, 0x2d09, 0x00, true, ".SMZ", "application/octet-stream", Integer.MAX_VALUE, 1),
            new DeviceModel("kappIQ", 102567706L, "P", "K01", 0x39b2, 0x2074, 0x00, false, ".zip", "application/zip", 33685504, 0),
    };

    public final String name;
    public final long firmwareCode;

    public final String series, revision;
    public final int bootSize, appSize, flags;
    public final boolean legacyFormat;
    public final String fileExtension, mimeType;
    public final int minimumVersion, transferMode;

    private DeviceModel(String name, long firmwareCode, String series, String rev, int bootSize, int appSize, int flags, boolean legacy, String fileExt, String mime, int minimumVersion, int transferMode) {
        this.name = name;
        // Keeps only the low 32 bits, so the code is stored as an unsigned value; for example, -1L
        // becomes 4294967295.
        this.firmwareCode = firmwareCode & 0xFFFFFFFFL;
        this.series = series;
        this.revision = rev;
        this.bootSize = bootSize;
        this.appSize = appSize;
        this.flags = flags;
        this.legacyFormat = legacy;
        this.fileExtension = fileExt;
        this.mimeType = mime;
        this.minimumVersion = minimumVersion;
        this.transferMode = transferMode;
    }

    public final boolean equals(Object obj) {
        return obj instanceof DeviceModel
                && firmwareCode == ((DeviceModel) obj).firmwareCode;
    }

    public final int hashCode() {
        // Derived only from firmwareCode, so models that are equal always hash alike; for example,
        // 102449401 / 10 gives 10244940.
        return (int) (firmwareCode / 10);
    }

    public final String toString() {
        return name;
    }

}
