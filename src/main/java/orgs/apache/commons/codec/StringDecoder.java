package orgs.apache.commons.codec;

public interface StringDecoder extends Decoder
{
	public String decode(String source) throws DecoderException;
}
