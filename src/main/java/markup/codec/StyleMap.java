/*
 * Maps style names to Style objects in a fixed table of 17 chained buckets. put prepends to a
 * chain and get returns the first matching key, so a key put twice yields its latest Style.
 */
package markup.codec;

import util.debug.DebugLog;

public class StyleMap
{
	static class Bucket
	{
		String	key;
		Style	value;
		Bucket	next;
	}

	Bucket[]	buckets	= new Bucket[17];

	protected int hash( String key )
	{
		DebugLog.check(key != null);
		int hashVal = key.hashCode();
		// A negative hash is negated before the remainder is taken.
		hashVal = (hashVal < 0) ? -hashVal : hashVal;
		return hashVal % buckets.length;
	}

	public boolean put( String key, Style value )
	{
		Bucket entry = new Bucket();
		entry.value = value;
		entry.key = key;
		int index = hash( key );

		entry.next = buckets[index];
		buckets[index] = entry;
		return true;
	}

	void clear()
	{
		Bucket entry;
		for (int i = 0; i < buckets.length; i++)
		{
			// Each entry is unlinked from its chain before the bucket head is dropped.
			for (entry = buckets[i]; entry != null;)
			{
				entry.key = null;

				Bucket temp = entry;
				entry = (Bucket) entry.next;
				temp.next = null;
			}
			buckets[i] = null;
		}
	}

	public Style get( String key )
	{
		int index = hash( key );
		Bucket entry = buckets[index];
		while (entry != null)
		{
			if (key.equals(entry.key))
				return entry.value;
			entry = entry.next;
		}
		return null;
	}
}
