/*
 * Turns a JSON-like server reply into LCDUI form items and reads the user's entries back.
 * setSource stores the reply and clears earlier results. parseItems takes the object under the
 * root key ("ShowForm" unless another is given), makes a FormItem from each nested object, and
 * adds an error item when a pg_error object is present. appendTo puts them on a Form, and
 * collectValues serializes their values as a flat JSON object. Lookup is plain string search, so
 * keys must appear as "key": with no space before the value.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final public class JsonFormBuilder
{

	private String source;
	private String rootKey;
	
	private FormItem items[];

	/**
	 * extra item for showing errors
	 */
	private FormItem errorItem;
	
	public JsonFormBuilder()
	{
		this.rootKey = "ShowForm";
	}

	public JsonFormBuilder(String rootKeyParam)
	{
		this.rootKey = rootKeyParam;
	}

	public final void setSource(final String sourceParam)
	{
		source = sourceParam;
		errorItem = null;
		items = null;
	}

	/**
	 * simple json lookup: returns a nested object or a quoted string value for the key
	 */
	private static String extractValue(final String json, final String key)
	{
		if (json.indexOf(key) == -1)
		{
			return null;
		}

		// idx is the first char after "key":, so for "type":"text" it lands on the opening quote,
		// and the value is read up to the next quote, giving text.
		int idx = json.indexOf("\"" + key + "\"") + key.length() + 3;
		int end = idx + 1;
		// A nested object is returned whole, with braces counted until they balance, so inner
		// objects stay inside it.
		if (json.charAt(idx) == '{')
		{
			int braces = 1;
			int closeBraces = 0;
			while(braces > closeBraces)
			{
				if (json.charAt(end) == '}')
					++closeBraces;
				if (json.charAt(end) == '{')
					++braces;
				++end;
			}
			return json.substring(idx,end);
		}
		String rest = json.substring(end);
		return rest.substring(0, rest.indexOf("\""));
	}

	private static FormItem createItem(final String json)
	{

		FormItem item = new FormItem();
		
		item.createItem(extractValue(json, "type"));

		item.key = extractValue(json, "key");
		item.setLabel(extractValue(json, "name"));

		System.out.println(
			"create item " + item.type + " " +
			item.getKey() + " " +
			item.label
			);

		// Only 0-9, 0-9. and a-z are mapped to TextField constraints, and only for text fields;
		// any other pattern is just logged.
		if (json.indexOf("\"allowed_chars\"") != -1)
		{
			String ac = extractValue(json, "allowed_chars");
			if (item.item instanceof TextField)
			{
				if (ac.equals("0-9"))
				{
					//numeric only
					System.out.println("set allowed 0-9");
					((TextField) item.item).setConstraints(TextField.NUMERIC);
				}
				else if (ac.equals("0-9."))
				{
					//decimal
					System.out.println("set allowed 0-9.");
					// If setting DECIMAL throws, the field falls back to ANY.
					try
					{
						((TextField) item.item).setConstraints(TextField.DECIMAL);
					}
					catch(Exception e)
					{
						((TextField) item.item).setConstraints(TextField.ANY);
					}
				}
				else if (ac.equals("a-z"))
				{
					//any characters
					System.out.println("set allowed a-z");
					((TextField) item.item).setConstraints(TextField.ANY);
				}
				else
					System.out.println("allowed " + ac);
			}
		}

		if (json.indexOf("\"min_size\"") != -1)
		{
			// parsed but not applied
			String minsize = extractValue(json, "min_size");
			// A non-numeric min_size throws here, and the catch in parseItems then leaves the
			// whole form with no items.
			Integer.parseInt(minsize);
		}

		if (json.indexOf("\"max_size\"") != -1)
		{
			String maxsize = extractValue(json, "max_size");
			int ms = Integer.parseInt(maxsize);
			// The max size applies only to text fields.
			if (item.item instanceof TextField)
			{
				System.out.println("set max size " + ms);
				((TextField) item.item).setMaxSize(ms);
			}
		}

		if (json.indexOf("\"value\"") != -1)
		{
			// A value that can't be read or set is ignored, and the item is kept without it.
			try
			{
				String text = extractValue(json, "value");
				item.setText(text);
			}
			catch (Exception e)
			{
			}
		}

		if (json.indexOf("\"pictures\"") != -1)
		{
			String url = extractValue(json, "pictures");
			item.loadImage(url);
		}

		return item;
	}

	public final void parseItems()
	{

		try
		{
			// Parsing happens once per source; setSource resets items so that a new reply is
			// parsed again.
			if (items == null)
			{
				if (source.indexOf("pg_error") != -1)
				{
					// pg_error must hold an object with a str field; that text becomes an extra
					// item labeled ERROR.
					String returnResult = extractValue(source, "pg_error");

					//error
					String error = extractValue(returnResult, "str");
					errorItem = new FormItem();
					errorItem.createItem("only_show");
					errorItem.setText(error);
					errorItem.setLabel("ERROR");
				}

				String s = extractValue(source, rootKey);
				Vector v = new Vector();
				// For s = {"a":{"k":"v"}}, nameEnd = 3, the name is "a", the object has 9 chars,
				// and s continues from index 3 + 2 + 9 = 14.
				while(s.indexOf(":{") != -1)
				{
					// nameEnd points to the closing quote of the field name
					int nameEnd = s.indexOf(":{") - 1;
					// x walks back from the closing quote of the name to its opening quote.
					int x = nameEnd - 1;
					while(s.charAt(x) != '\"')
						--x;
					String fieldName = s.substring(x+1, nameEnd);
					String val = extractValue(s, fieldName);
					v.addElement(val);
					// s resumes just past the extracted object, so objects nested inside it are
					// never taken as items of their own.
					s = s.substring(nameEnd + 2 + val.length());
				}

				// Items keep the order of their objects in the reply.
				items = new FormItem[v.size()];
				for (int i = 0; i < v.size(); ++i)
				{
					items[i] = createItem((String) v.elementAt(i));
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("exception in parsing items " + e);
			e.printStackTrace();
			// a reply without the root key or with an unreadable item shows no items
			items = new FormItem[0];
		}

		System.out.println("items parsed " + items);
		
	}

	public final void appendTo(final Form form)
	{
		System.out.println("call parser append");
		// parseItems must run first, since items is null until then; the error item, if any, goes
		// above the other items.
		if (errorItem != null)
			errorItem.appendItem(form);
		for (int i = 0; i < items.length; ++i)
		{
			items[i].appendItem(form);
		}
	}

	/**
	 * collect values and generate a string with list of key-values in json format
	 * @return a string representation of json
	 */
	public final String collectValues()
	{
		// parseItems must have run. For items k1 holding 12 and k2 holding x, the result is
		// {"k1":"12","k2":"x"}.
		System.out.println("items number = " + items.length);
		String str = "{";
		for (int i = 0; i < items.length; ++i)
		{
			if (i != 0)
				str += ",";
			FormItem item = items[i];
			System.out.println("start process item " + item);
			String repres = "\"" + item.getKey() + "\":\"";
			System.out.println("start getValue for item " + item.item);
			String value;
			if (item.item instanceof TextField)
			{
				value = ((TextField) item.item).getString();
				if (value == null)
					value = "";
			}
			else if (item.item instanceof StringItem)
			{
				value = ((StringItem) item.item).getText();
				if (value == null)
					value = "";
			}
			else if (item.item instanceof ChoiceGroup)
			{
				boolean flags[] = new boolean[1];
				int v = ((ChoiceGroup) item.item).getSelectedFlags(flags);
				// A choice group contributes the count that getSelectedFlags returns, not the
				// chosen labels.
				value = v + "";
			}
			else
			{
				// Other items fall back to their text field, and a null there is stored back as
				// empty.
				if (item.text == null)
				{
					item.text = "";
				}
				value = item.text;
			}
			// a quote or backslash in the value is escaped with a backslash
			for (int j = value.length() - 1; j >= 0; --j)
				if (value.charAt(j) == '"' || value.charAt(j) == '\\')
					value = value.substring(0, j) + "\\" + value.substring(j);
			// The escape loop runs from the end so each insertion leaves earlier indices valid;
			// a"b becomes a\"b.
			repres += value + "\"";
			System.out.println("item representation = " + repres);
			str += repres;
			System.out.println("finish item. repres=" + str);
		}
		return str + "}";
	}
}
