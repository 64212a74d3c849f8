package orgs.apache.commons.codec;

/** Thrown by an {@link Decoder} that cannot decode its input. */
public class DecoderException extends Exception
{
	public DecoderException(String message)
	{
		super(message);
	}
}
