package unnamed;

import com.fendevio.protocol.settings.AppConfigSetting;
import com.fendevio.protocol.settings.AppConfigValue;
import com.fendevio.protocol.settings.CalibrationResults;
import com.fendevio.protocol.settings.CalibrationSegment;
import com.fendevio.protocol.settings.CameraConfiguration;
import com.fendevio.protocol.settings.CameraData;
import com.fendevio.protocol.settings.CameraSegment;
import com.fendevio.protocol.settings.FirmwareComponent;
import com.fendevio.protocol.settings.FirmwareVersion;
import com.fendevio.protocol.settings.IlluminatedIcon;
import com.fendevio.protocol.settings.IlluminatedIconState;
import com.fendevio.protocol.settings.MACAddress;
import com.fendevio.protocol.settings.MostRecentTouchInput;
import com.fendevio.protocol.settings.PartNumber;
import com.fendevio.protocol.settings.SerialNumber;
import com.fendevio.protocol.settings.TestMode;
import com.fendevio.protocol.settings.TestRecord;
import com.fendevio.protocol.settings.TestResult;

import java.util.Locale;

/**
 * The device settings: the setting field of the DEVICE_SETTING header (bits 14-0; bit 15 is the operation) and
 * the body each setting has, by operation (0 query, 1 update) and delivery, as DeviceSetting.filterSetting reads them.
 */
public final class SettingRegistry
{
	public static final int settingOffset = 14;
	public static final int settingWidth = 15;

	public static int parseSetting(int setting)
	{
		return setting;
	}

	public static String settingName(int setting)
	{
		Class<? extends SettingDescriptor> body = findSettingClass(setting, 1, 2);
		return (body != SettingDescriptor.class) ? body.getSimpleName()
				: String.format(Locale.ROOT, "UNKNOWN_DEVICE_SETTING_0x%x", setting);
	}

	/** The body of a setting's message; SettingDescriptor when it has none. */
	public static Class<? extends SettingDescriptor> findSettingClass(int setting, int operation, int delivery)
	{
		boolean response = (delivery == 2);
		boolean update = (operation == 1);

		if ((delivery != 1) && !response)
			return SettingDescriptor.class;

		switch (setting)
		{
		case 1: case 2:
			return (response || update) ? PartNumber.class : SettingDescriptor.class;
		case 3: case 4:
			return (response || update) ? SerialNumber.class : SettingDescriptor.class;
		case 5: case 6: case 7: case 8:
			return response ? FirmwareVersion.class : SettingDescriptor.class;
		case 9: case 10:
			return (response || update) ? MACAddress.class : SettingDescriptor.class;
		case 11:
			return response ? CameraConfiguration.class : SettingDescriptor.class;
		case 12: case 13:
			return response ? CameraData.class : CameraSegment.class;
		case 14: case 15:
			return response ? TestRecord.class : (update ? TestResult.class : SettingDescriptor.class);
		case 16:
			return (response || update) ? IlluminatedIconState.class : IlluminatedIcon.class;
		case 17:
			return response ? MostRecentTouchInput.class : SettingDescriptor.class;
		case 18:
			return response ? CalibrationResults.class : CalibrationSegment.class;
		case 20:
			return TestMode.class;
		case 21:
			return FirmwareComponent.class;
		case 26:
			return (response != update) ? AppConfigValue.class : AppConfigSetting.class;
		default:
			return SettingDescriptor.class;
		}
	}
}
