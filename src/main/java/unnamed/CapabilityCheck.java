package unnamed;

/** Which device settings the app lets a board query or update (see DeviceSetting.filterSetting); none unless overridden. */
public interface CapabilityCheck
{
	default boolean canPartNumber() { return false; }

	default boolean canSerialNumber() { return false; }

	default boolean canMacAddress() { return false; }

	default boolean canCameraConfiguration() { return false; }

	default boolean canCameraSegment() { return false; }

	default boolean canTestRecord() { return false; }

	default boolean canTestResult() { return false; }

	default boolean canIlluminatedIcon() { return false; }

	default boolean canIlluminatedIconState() { return false; }

	default boolean canMostRecentTouch() { return false; }

	default boolean canCalibration() { return false; }

	default boolean canTestMode() { return false; }

	default boolean canTestModeUpdate() { return false; }

	default boolean canFirmwareComponent() { return false; }
}
