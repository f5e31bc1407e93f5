import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * MD5 of a byte array, handed on to Bouncy Castle's digest.
 */
final class Md5Digest
{

	private final byte[] data;

	public Md5Digest(final byte[] dataParam)
	{
		data = dataParam;
	}

	/**
	 * @return the 16 bytes of the digest
	 */
	public final byte[] digest()
	{
		MD5Digest md5 = new MD5Digest();
		md5.update(data, 0, data.length);
		byte[] result = new byte[md5.getDigestSize()];
		md5.doFinal(result, 0);
		return result;
	}

	/**
	 * lower case hex text, two digits a byte
	 */
	public static String toHex(final byte[] bytes)
	{
		return Hex.toHexString(bytes);
	}
}
