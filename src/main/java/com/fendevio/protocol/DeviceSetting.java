/*
 * Models a device-setting message whose two-byte header packs a setting number and a one-bit
 * operation. The header is followed by a body whose typed view SettingRegistry picks from setting,
 * operation and delivery, and which initBody builds by reflection. Constructors either write a
 * fresh header and size the payload from the body class's Revision annotation, or parse an
 * existing buffer and keep its header. The as* accessors go through requireBody, which throws
 * unless the body has the requested type. filterSetting builds a delivery-2 copy of a message,
 * asks a CapabilityCheck per setting and returns null where it refuses; Operation converts
 * operation numbers to and from names.
 */
package com.fendevio.protocol;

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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AddressCodec;
import unnamed.ByteUtils;
import unnamed.CapabilityCheck;
import unnamed.Delivery;
import unnamed.JsonObject;
import unnamed.Message2;
import unnamed.MessageType;
import unnamed.RetainedLevelAnnotation;
import unnamed.RetainedLevelMarker;
import unnamed.Revision;
import unnamed.SettingDescriptor;
import unnamed.SettingRegistry;

/**
 * A device setting message: a two-byte header holding the setting and the
 * operation, followed by a setting-specific body.
 */
@RetainedLevelAnnotation(level = 2, enabled = true)
@RetainedLevelMarker(level = 2, enabled = true)
public class DeviceSetting extends Message2 {

	/**
	 * Typed view of the payload after the header, created by initBody with this message as its
	 * constructor argument. It is null when the registry gives no class or only SettingDescriptor
	 * itself, and then every as* accessor throws NullPointerException.
	 */
	private SettingDescriptor body;

	public DeviceSetting() {
		super(MessageType.DEVICE_SETTING, 1);

		// The setting and operation passed here are read back from whatever payload the superclass
		// set up, and are -1 while that payload is under two bytes.
		initBody(getSetting(), getOperation(), getDelivery(), true);
	}

	/**
	 * Writes no header and never calls initBody, so body stays null and every as* accessor on such
	 * a message throws NullPointerException.
	 */
	public DeviceSetting(int type, int delivery) {
		super(type, delivery);
	}

	/**
	 * Construct an empty device setting message with the given delivery type.
	 */
	public DeviceSetting(int delivery, int setting, int operation) {
		super(MessageType.DEVICE_SETTING, delivery);
		// init is true: the payload is replaced by a new array sized for the body class and the
		// header is written from setting and operation before the body is built.
		initBody(setting, operation, delivery, true);
	}

	public DeviceSetting(byte[] data, int offset, int length) {
		super(data, offset, length);
		// init is false: the parsed header is kept, and only the body view is chosen, from the
		// setting, operation and delivery read back out of it.
		initBody(getSetting(), getOperation(), getDelivery(), false);
	}

	/**
	 * Build the device setting to pass on for the given one, holding only the
	 * fields the checker allows. Returns null when the checker is null or the
	 * setting and operation are not allowed.
	 */
	public static DeviceSetting filterSetting(
		CapabilityCheck checker,
		DeviceSetting sendMessage,
		SessionLayer session,
		TransportLayer transport
	) {
		DeviceSetting result;
		
		if (checker == null) {
			result = null;
		} else {
			// The copy always uses delivery 2 with the same setting and operation; its body class
			// must match the casts below, or requireBody throws IllegalStateException rather than
			// this method returning null.
			DeviceSetting output = new DeviceSetting(2, sendMessage.getSetting(), sendMessage.getOperation());
			switch (sendMessage.getSetting()) {
				case 1:
				case 2: {
					// Operation 0 is passed on with no checker call; the only check is that the
					// output body is a PartNumber.
					switch (sendMessage.getOperation()) {
						case 0:
							// query: no fields in sendMessage
							sendMessage.getSetting();
							output.asPartNumber();
							break;
						default:
							sendMessage.getSetting();
							sendMessage.asPartNumber();
							// Updates need canPartNumber; the new body holds 16 bytes of part
							// number and then one CRC byte, all after the two-byte header.
							if (checker.canPartNumber()) {
								PartNumber partNumber = output.asPartNumber();
								byte[] source = sendMessage.asPartNumber().getPartNumber();
								if (source != null && source.length > 0) {
									byte[] dest = partNumber.setting.data;
									// the body starts after the two-byte setting header
									int destBegin = partNumber.setting.headerEnd() + 2 + 0;
									// A 10-byte source copies 10 bytes to headerEnd()+2 through
									// +11, and the block below zeroes 6 bytes from headerEnd()+12,
									// so the field is 16 bytes wide; a source over 16 bytes is cut
									// to 16 and nothing is zeroed.
									int copyCount = Math.min(source.length, 16);
									ByteUtils.copyBytes(dest, destBegin, source, 0, copyCount);
								}
								
								// A null source zeroes all 16 bytes.
								if (source == null || source.length < 16) {
									byte[] dest = partNumber.setting.data;
									int destBegin = partNumber.setting.headerEnd() + 2 + 0;
									destBegin += source != null ? source.length : 0;
									ByteUtils.fillZero(dest, destBegin, 16 - (source != null ? source.length : 0));
								}
								
								PartNumber dest = output.asPartNumber();
								// The CRC sits right after the 16-byte field, at headerEnd()+18,
								// written as a single byte.
								int destBegin = dest.setting.headerEnd() + 2 + 16;
								ByteUtils.writeInt(sendMessage.asPartNumber().getCrc(), dest.setting.data, destBegin, 1);
							} else {
								output = null;
							}
							break;
					}
					break;
				}
				case 3:
				case 4: {
					switch (sendMessage.getOperation()) {
						case 0:
							// query: no fields in sendMessage
							sendMessage.getSetting();
							output.asSerialNumber();
							break;
						default:
							sendMessage.getSetting();
							sendMessage.asSerialNumber();
							// Same layout as the part number: 16 zero-padded bytes of serial
							// number at headerEnd()+2, then a one-byte CRC at headerEnd()+18.
							if (checker.canSerialNumber()) {
								SerialNumber serialNumber = output.asSerialNumber();
								byte[] source = sendMessage.asSerialNumber().getSerialNumber();
								if (source != null && source.length > 0) {
									byte[] dest = serialNumber.setting.data;
									int destBegin = serialNumber.setting.headerEnd() + 2 + 0;
									int copyCount = Math.min(source.length, 16);
									ByteUtils.copyBytes(dest, destBegin, source, 0, copyCount);
								}
								
								if (source == null || source.length < 16) {
									byte[] dest = serialNumber.setting.data;
									int destBegin = serialNumber.setting.headerEnd() + 2 + 0;
									destBegin += source != null ? source.length : 0;
									ByteUtils.fillZero(dest, destBegin, 16 - (source != null ? source.length : 0));
								}
								
								SerialNumber dest = output.asSerialNumber();
								int destBegin = dest.setting.headerEnd() + 2 + 16;
								ByteUtils.writeInt(sendMessage.asSerialNumber().getCrc(), dest.setting.data, destBegin, 1);
							} else {
								output = null;
							}
							break;
					}
					break;
				}
				case 5:
				case 6:
				case 7:
				case 8: {
					// Firmware versions can only be queried, and the query goes out whenever the
					// output body is a FirmwareVersion; any other operation yields null.
					switch (sendMessage.getOperation()) {
						case 0:
							// query: no fields in sendMessage
							sendMessage.getSetting();
							requireBody(output, FirmwareVersion.class);
							break;
						default:
							output = null;
							break;
					}
					break;
				}
				case 9:
				case 10: {
					switch (sendMessage.getOperation()) {
						case 0: {
							// query: no fields in sendMessage
							sendMessage.getSetting();
							output.asMacAddress();
							break;
						}
						default: {
							sendMessage.getSetting();
							sendMessage.asMacAddress();
							// Six address bytes go to headerEnd()+2, cut to 6 if longer; unlike
							// the 16-byte fields nothing is zero-filled, so a null or short
							// address leaves those bytes as initBody left them, and the CRC byte
							// follows at headerEnd()+8.
							if (checker.canMacAddress()) {
								MACAddress macAddress = output.asMacAddress();
								AddressCodec address = sendMessage.asMacAddress().getMacAddress();
								if (address != null) {
									int destBegin = macAddress.setting.headerEnd() + 2 + 0;
									ByteUtils.copyBytes(macAddress.setting.data, destBegin,
										address.bytes, 0,
										Math.min(address.bytes.length, 6)
									);
								}
								
								MACAddress dest = output.asMacAddress();
								int destBegin = dest.setting.headerEnd() + 2 + 6;
								ByteUtils.writeInt(sendMessage.asMacAddress().getCrc(), dest.setting.data, destBegin, 1);
							} else {
								output = null;
							}
							break;
						}
					}
					break;
				}
				case 11: {
					switch (sendMessage.getOperation()) {
						case 0: {
							// Query only, and only when canCameraConfiguration is true.
							requireBody(output, CameraConfiguration.class);
							if (!checker.canCameraConfiguration())
								output = null;
							break;
						}
						default:
							output = null;
							break;
					}
					break;
				}
				case 12:
				case 13: {
					switch (sendMessage.getOperation()) {
						case 0:
							sendMessage.getSetting();
							// sendMessage must carry a CameraSegment body and output a CameraData
							// body; a mismatch throws rather than returning null.
							requireBody(sendMessage, CameraSegment.class);
							requireBody(output, CameraData.class);
							if (!checker.canCameraSegment()) {
								output = null;
							}
							break;
						default:
							output = null;
							break;
					}
					break;
				}
				case 14:
				case 15: {
					// Both operations produce a TestRecord-shaped output, gated by canTestRecord
					// for queries and canTestResult for updates, which must carry a TestResult
					// body.
					switch (sendMessage.getOperation()) {
						case 0:
							// query: no fields in sendMessage
							sendMessage.getSetting();
							output.asTestRecord();
							if (!checker.canTestRecord()) {
								output = null;
							}
							break;
						default:
							sendMessage.getSetting();
							requireBody(sendMessage, TestResult.class);
							output.asTestRecord();
							if (!checker.canTestResult()) {
								output = null;
							}
							break;
					}
					break;
				}
				case 16: {
					switch (sendMessage.getOperation()) {
						case 0:
							// A query must carry an IlluminatedIcon body; both operations produce
							// IlluminatedIconState output, gated by different checker methods.
							requireBody(sendMessage, IlluminatedIcon.class);
							output.asIlluminatedIconState();
							if (!checker.canIlluminatedIcon()) {
								output = null;
							}
							break;
						default:
							sendMessage.asIlluminatedIconState();
							output.asIlluminatedIconState();
							if (!checker.canIlluminatedIconState()) {
								output = null;
							}
							break;
					}
					break;
				}
				case 17: {
					switch (sendMessage.getOperation()) {
						case 0:
							// query: no fields in sendMessage
							requireBody(output, MostRecentTouchInput.class);
							if (!checker.canMostRecentTouch()) {
								output = null;
							}
							break;
						default:
							output = null;
							break;
					}
					break;
				}
				case 18: {
					switch (sendMessage.getOperation()) {
						case 0:
							// Query only: CalibrationSegment body in, CalibrationResults body out,
							// gated by canCalibration.
							requireBody(sendMessage, CalibrationSegment.class);
							requireBody(output, CalibrationResults.class);
							if (!checker.canCalibration()) {
								output = null;
							}
							break;
						default:
							output = null;
							break;
					}
					break;
				}
				case 20: {
					switch (sendMessage.getOperation()) {
						case 0:
							// Both operations are allowed, with canTestMode for queries and
							// canTestModeUpdate for updates.
							sendMessage.asTestMode();
							output.asTestMode();
							if (!checker.canTestMode()) {
								output = null;
							}
							break;
						default:
							sendMessage.asTestMode();
							output.asTestMode();
							if (!checker.canTestModeUpdate()) {
								output = null;
							}
							break;
					}
					break;
				}
				case 21: {
					switch (sendMessage.getOperation()) {
						case 0:
							// Query only, gated by canFirmwareComponent.
							sendMessage.asFirmwareComponent();
							output.asFirmwareComponent();
							if (!checker.canFirmwareComponent()) {
								output = null;
							}
							break;
						default:
							output = null;
							break;
					}
					break;
				}
				default:
					// not a setting the checker speaks for (e.g. 26, app configuration)
					output = null;
					break;
			}
			// Outside settings 1 to 4 and 9 to 10 no body bytes are copied from sendMessage, so
			// output carries only the header and the body initBody created.
			result = output;
		}
		
		return result;
	}

	/**
	 * Cast the device setting fields to the given interface.
	 *
	 * @param requiredFields interface of required fields
	 * @param <T> type of device setting containing required fields
	 */
	@SuppressWarnings("unchecked")
	private static <T> T requireBody(DeviceSetting setting, Class<T> requiredFields) {
		// Reached for messages built with the two-argument constructor or whose setting has no
		// registered class.
		if (setting.body == null) {
			throw new NullPointerException();
		}
		
		// isAssignableFrom lets one body class that implements several field interfaces serve each
		// of them.
		if (!requiredFields.isAssignableFrom(setting.body.getClass())) {
			throw new IllegalStateException(String.format(Locale.ROOT,
				"DEVICE_SETTING with setting=%d (%s), operation=%d (%s), messageDelivery=%d (%s)" +
					" does not have the fields of %s",
				setting.getSetting(), SettingRegistry.settingName(setting.getSetting()),
				setting.getOperation(), Operation.operationName(setting.getOperation()),
				setting.getDelivery(), Delivery.name(setting.getDelivery()),
				requiredFields.toString()
			));
		}
		
		return (T)setting.body;
	}

	@SuppressWarnings("unchecked")
	private void initBody(int setting, int operation, int delivery, boolean init) {
		// The registry chooses by all three values, so one setting can map to different body
		// classes for query and update or for different deliveries.
		Class<? extends SettingDescriptor> bodyClass =
			SettingRegistry.findSettingClass(setting, operation, delivery);
		// SettingDescriptor itself counts as no body at all.
		if (bodyClass == SettingDescriptor.class) {
			bodyClass = null;
		}
		Constructor<? extends SettingDescriptor> constructor;
		
		// initialize header
		if (init) {
			int maxSize;
			if (bodyClass != null) {
				Revision revision = bodyClass.getAnnotation(Revision.class);
				if (revision != null) {
					// Payload size is the Revision annotation's version plus the two header bytes,
					// e.g. version 17 gives a 19-byte array; without the annotation only the
					// header is allocated.
					maxSize = revision.version() + 2;
				} else {
					maxSize = 2;
				}
			} else {
				maxSize = 2;
			}
			setPayload(new byte[maxSize], 0, maxSize, true);
			int header = 0;
			// Setting bits go at the registry's offset and width and the operation in bit 15
			// alone, the one bit getOperation reads back.
			header = ByteUtils.setBits(header, setting, SettingRegistry.settingOffset, SettingRegistry.settingWidth);
			header = ByteUtils.setBits(header, operation, 15, 1);
			// Written as two bytes at headerEnd(), the offset getSetting, getOperation and
			// setPayload(byte[], int) read from.
			ByteUtils.writeInt(header, data, headerEnd(), 2);
		}
		
		// initialize body
		if (bodyClass != null) {
			try {
				// Each body class needs a public constructor taking a DeviceSetting, which
				// receives this message; every reflective failure is rethrown as
				// IllegalStateException.
				constructor = (Constructor<? extends SettingDescriptor>)bodyClass.getConstructor(DeviceSetting.class);
				this.body = (SettingDescriptor)constructor.newInstance(this);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			} catch (SecurityException e) {
				throw new IllegalStateException(e);
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e);
			} 
		} else {
			this.body = null;
		}
	}

	/**
	 * Like every as* accessor, this only checks and casts: NullPointerException without a body,
	 * IllegalStateException for another body type.
	 */
	private PartNumber asPartNumber() {
		return requireBody(DeviceSetting.this, PartNumber.class);
	}

	private SerialNumber asSerialNumber() {
		return requireBody(DeviceSetting.this, SerialNumber.class);
	}

	private MACAddress asMacAddress() {
		return requireBody(DeviceSetting.this, MACAddress.class);
	}

	private TestRecord asTestRecord() {
		return requireBody(DeviceSetting.this, TestRecord.class);
	}

	private IlluminatedIconState asIlluminatedIconState() {
		return requireBody(DeviceSetting.this, IlluminatedIconState.class);
	}

	private TestMode asTestMode() {
		return requireBody(DeviceSetting.this, TestMode.class);
	}

	private FirmwareComponent asFirmwareComponent() {
		return requireBody(DeviceSetting.this, FirmwareComponent.class);
	}

	public final int getSetting() {
		int result;
		
		// Payloads under two bytes have no header and report -1.
		if (getPayloadLength() >= 2) {
			result = ByteUtils.getBits(ByteUtils.readInt(data, headerEnd(), 2), SettingRegistry.settingOffset, SettingRegistry.settingWidth);
			result = SettingRegistry.parseSetting(result);
		} else {
			result = -1;
		}
		
		return result;
	}

	/**
	 * Set the payload of this setting. The given array is interpreted as the
	 * body of the setting, before which a header is added with setting
	 * and operation preserved from the original setting.
	 */
	public final DeviceSetting setPayload(byte[] body, int bodyLength) {
		// Keeps the current two header bytes, so the payload must already hold a header; body is
		// not rebuilt and keeps the class chosen at construction. bodyLength 3 gives a 5-byte
		// payload: header, then body[0..2].
		byte[] wrapped = new byte[bodyLength + 2];
		ByteUtils.copyBytes(wrapped, 0, data, headerEnd(), 2);
		if (bodyLength > 0) {
			ByteUtils.copyBytes(wrapped, 2, body, 0, bodyLength);
		}
		setPayload(wrapped, 0, wrapped.length, true);
		return this;
	}

	@Override
	protected final JsonObject addPayloadFields(JsonObject target, Protocol protocol) {
		JsonObject result;
		
		// Non-WIRELESS protocols get null; under WIRELESS, deliveries other than 1, 2 and 3 get
		// target back with nothing added.
		if (protocol == Protocol.WIRELESS) {
			if (getDelivery() == 1 ||
				getDelivery() == 2 ||
				getDelivery() == 3
			) {
				// Each field is written as its number plus its symbolic name.
				target.put("setting", getSetting(), SettingRegistry.settingName(getSetting()));
				target.put("operation", getOperation(), Operation.operationName(getOperation()));
				if (body != null) {
					body.appendDescription(target, protocol);
				}
				result = target;
			} else {
				result = target;
			}
		} else {
			result = null;
		}
		
		return result;
	}

	public final int getOperation() {
		int result;
		
		if (getPayloadLength() >= 2) {
			// Only bit 15 is read; the int is boxed as a Number on its way through parseOperation,
			// so it comes back unchanged as 0 or 1.
			result = ByteUtils.getBits(ByteUtils.readInt(data, headerEnd(), 2), 15, 1);
			result = Operation.parseOperation(result);
		} else {
			result = -1;
		}
		
		return result;
	}

	public final AppConfigSetting asAppConfigSetting() {
		return requireBody(DeviceSetting.this, AppConfigSetting.class);
	}

	public final AppConfigValue asAppConfigValue() {
		return requireBody(DeviceSetting.this, AppConfigValue.class);
	}

	public static final class Operation {
		/**
		 * Accepts a Number (returned as its int value with no range check), a numeric string, a
		 * symbolic name in any case, or the form operationName gives unknown numbers; null gives
		 * -1.
		 */
		public static int parseOperation(Object operation) {
			int result;
			
			if (operation == null) {
				result = -1;
			} else if (operation instanceof Number) {
				result = ((Number)operation).intValue();
			} else {
				int opcode = -1;
				
				// is it a number?
				try {
					// Decimal strings are truncated, e.g. "1.9" gives 1; a negative value leaves
					// opcode below zero and falls through to name parsing, where it fails.
					opcode = (int)Double.parseDouble(operation.toString());
				} catch (NumberFormatException e) {
					// fall through to other cases
				}
				
				if (opcode >= 0) {
					result = opcode;
				} else {
					String opString = operation.toString().toUpperCase(Locale.ROOT);
					
					// parse symbolic names
					switch (opString) {
						case "QUERY":
							opcode = 0;
							break;
						case "UPDATE":
							opcode = 1;
							break;
					}
					
					if (opcode >= 0) {
						result = opcode;
					} else {
						// parse unknown operation name (upper-cased above, so the prefix reads 0X)
						Pattern p = Pattern.compile("UNKNOWN_DEVICE_SETTING_OPERATION_0X([0-9A-F]+)");
						Matcher m = p.matcher(opString);
						if (m.matches()) {
							result = Integer.parseInt(m.group(1), 16);
						} else {
							// Any other string is rejected with its upper-cased form in the
							// message.
							throw new IllegalArgumentException(String.format(Locale.ROOT,
								"No known device setting operation \"%s\" in protocol",
								opString));
						}
					}
				}
			}
			
			return result;
		}

		/**
		 * Inverse of parseOperation: 0 and 1 get names, other numbers a hex form that
		 * parseOperation's pattern matches.
		 */
		public static String operationName(int number) {
			String result;
			switch (number) {
				case 0:
					result = "QUERY";
					break;
				case 1:
					result = "UPDATE";
					break;
				default:
					result = String.format(Locale.ROOT,
						"UNKNOWN_DEVICE_SETTING_OPERATION_0x%x",
						number);
					break;
			}
			return result;
		}
	}
}
