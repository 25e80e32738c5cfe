package dicom.feng.gao;

/**
 * Converts rendered pixel bytes into sample values and ARGB colours.
 */
public class Bytes2Short
{
	/**
	 * A 16-bit sample of two bytes, low byte first, as the native output is on this machine.
	 */
	public static int byteArrayToInt(byte[] data, int index)
	{
		return (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8);
	}

	/**
	 * Three bytes R, G, B to an opaque ARGB colour.
	 */
	public static int byteArrayToColor(byte[] data, int index)
	{
		return 0xff000000 | ((data[index] & 0xff) << 16) | ((data[index + 1] & 0xff) << 8) | (data[index + 2] & 0xff);
	}

	/**
	 * A 16-bit RGB565 sample to an opaque ARGB colour, each channel widened to 8 bits.
	 */
	public static int byteArrayTo565(byte[] data, int index)
	{
		int value = byteArrayToInt(data, index);
		int r = (value >> 11) & 0x1f;
		int g = (value >> 5) & 0x3f;
		int b = value & 0x1f;
		return 0xff000000 | (((r << 3) | (r >> 2)) << 16) | (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
	}

	/**
	 * Four bytes A, R, G, B to an ARGB colour.
	 */
	public static int byteArrayToTrueColor(byte[] data, int index)
	{
		return ((data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16) | ((data[index + 2] & 0xff) << 8) | (data[index + 3] & 0xff);
	}
}
