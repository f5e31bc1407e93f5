import java.util.Vector;

/**
 * Reads the payment methods list of a pay1 reply.
 * The value holds entries separated by ';', each one "name=id":
 * "Card=3;Bank transfer=7" gives two methods, "Card" sent back as 3 and "Bank transfer" as 7.
 */
final class PaymentMethodParser
{

	public static KeyValue[] parseMethods(final String list)
	{
		Vector entries = new Vector();
		int start = 0;
		while (start < list.length())
		{
			int end = list.indexOf(';', start);
			if (end == -1)
				end = list.length();
			String entry = list.substring(start, end);
			int eq = entry.indexOf('=');
			if (eq != -1)
			{
				KeyValue method = new KeyValue();
				method.key = entry.substring(0, eq);
				method.value = entry.substring(eq + 1);
				entries.addElement(method);
			}
			start = end + 1;
		}
		KeyValue[] methods = new KeyValue[entries.size()];
		entries.copyInto(methods);
		return methods;
	}
}
