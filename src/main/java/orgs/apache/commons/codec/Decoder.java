package orgs.apache.commons.codec;

public interface Decoder
{
    Object decode(Object obj) throws DecoderException;
}
