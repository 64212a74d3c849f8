package orgs.apache.commons.codec;

public interface Encoder
{
    public abstract Object encode(Object obj) throws EncoderException;
}
