package orgs.apache.commons.codec;

public interface StringEncoder extends Encoder
{
	public String encode(String source) throws EncoderException;
}
