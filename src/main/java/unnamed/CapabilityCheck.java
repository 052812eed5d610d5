package unnamed;

/** Which device settings the app lets a board query or update (see DeviceSetting.filterSetting). */
public interface CapabilityCheck
{
	boolean canPartNumber();

	boolean canSerialNumber();

	boolean canMacAddress();

	boolean canCameraConfiguration();

	boolean canCameraSegment();

	boolean canTestRecord();

	boolean canTestResult();

	boolean canIlluminatedIcon();

	boolean canIlluminatedIconState();

	boolean canMostRecentTouch();

	boolean canCalibration();

	boolean canTestMode();

	boolean canTestModeUpdate();

	boolean canFirmwareComponent();
}
