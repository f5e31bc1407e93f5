import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One field of a payment form sent by the server.
 * Types: "only_show" read-only text, "text_field" an editable field, "check_box" one box sending
 * 0 or 1, and "hidden" (or any other type) no screen item, its value sent back from text.
 */
final class FormItem
{

	String type;

	/**
	 * key the collected value is sent back under
	 */
	String key;

	String label;

	/**
	 * screen item, null for a hidden field
	 */
	Item item;

	String text;

	private Image image;

	public final void createItem(final String typeParam)
	{
		type = typeParam;
		if ("only_show".equals(type))
			item = new StringItem("", "");
		else if ("text_field".equals(type))
			item = new TextField("", "", 64, TextField.ANY);
		else if ("check_box".equals(type))
			item = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "" }, null);
	}

	public final void setLabel(final String labelParam)
	{
		label = labelParam;
		if (item instanceof ChoiceGroup)
			((ChoiceGroup) item).set(0, label, null);
		else if (item != null)
			item.setLabel(label);
	}

	public final String getKey()
	{
		return key;
	}

	/**
	 * preset text; a check box is ticked by "1"
	 */
	public final void setText(final String textParam)
	{
		text = textParam;
		if (item instanceof TextField)
			((TextField) item).setString(text);
		else if (item instanceof StringItem)
			((StringItem) item).setText(text);
		else if (item instanceof ChoiceGroup)
			((ChoiceGroup) item).setSelectedIndex(0, "1".equals(text));
	}

	/**
	 * fetches the picture shown with the item; one that fails to load is left out
	 */
	public final void loadImage(final String url)
	{
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			in = connection.openInputStream();
			image = Image.createImage(in);
		}
		catch (Exception e)
		{
			System.out.println("picture not loaded " + url + " " + e);
		}
		try
		{
			in.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
	}

	public final void appendItem(final Form form)
	{
		if (image != null)
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, label));
		if (item != null)
			form.append(item);
	}
}
