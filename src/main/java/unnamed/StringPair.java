/*
 * Immutable holder of a key string and a value string, either of which may be null.
 */
package unnamed;

public final class StringPair
{
	public final String key;
	public final String value;

	public StringPair(String key, String value)
	{
		this.value = value;
		this.key = key;
	}
}
