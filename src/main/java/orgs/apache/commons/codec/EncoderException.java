package orgs.apache.commons.codec;

/** Thrown by an {@link Encoder} that cannot encode its input. */
public class EncoderException extends Exception
{
	public EncoderException(String message)
	{
		super(message);
	}
}
