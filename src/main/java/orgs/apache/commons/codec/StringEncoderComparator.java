package orgs.apache.commons.codec;

import java.util.Comparator;

public class StringEncoderComparator implements Comparator
{
	private final StringEncoder stringEncoder;

	public StringEncoderComparator()
	{
		this.stringEncoder = null;
	}

	public StringEncoderComparator(StringEncoder stringEncoder)
	{
		this.stringEncoder = stringEncoder;
	}

    public int compare(Object o1, Object o2)
    {
    	int comparison = 0;
    	try {
    		comparison = ((Comparable) this.stringEncoder.encode(o1)).compareTo(this.stringEncoder.encode(o2));
    	} catch (EncoderException ee) {}
    	return comparison;
    }
}
