/**
 * Plain holder pairing a key string with a value string, both package-visible.
 */
public final class KeyValue
{
    
    String key;
    
    String value;
    
    public KeyValue()
    {
    }
}
