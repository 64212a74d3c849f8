package orgs.apache.commons.codec;

public interface BinaryEncoder extends Encoder
{

	/**
	 * Encodes a byte[] containing binary data, into a byte[] containing
	 * binary data.
	 *
	 * @param source
	 *            Data to encode
	 * @return A byte[] containing binary data
	 * @exception EncoderException
	 *                thrown if the Encoder encounters a failure condition
	 *                during the encoding process.
	 */
	public byte[] encode(byte[] source) throws EncoderException;
}
