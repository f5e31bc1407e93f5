import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the call request as an sms to the gateway number.
 */
final class SmsSendTask extends TimerTask
{

	/**
	 * reference to main form
	 */
	private final MainForm owner;

	private TextMessage message;

	private MessageConnection connection;

	public SmsSendTask(final MainForm ownerParam)
	{
		owner = ownerParam;
	}

	public final void run()
	{

        /**
		 * lock destination fields while sending
		 */
		MainForm.getDestinationField(owner).setConstraints(TextField.PHONENUMBER | TextField.UNEDITABLE);

		if (MainForm.isSkypeEnabled(owner))
		{
			MainForm.getDestinationField(owner).setConstraints(TextField.UNEDITABLE);
		}

		// Any failure opening or sending shows an error alert instead; the connection is closed
		// and the destination field unlocked afterwards either way.
		try
		{

			/**
			 * message forming
			 */
			connection =
				(MessageConnection) Connector.open("sms://"
					+ MainForm.getGateway(owner));
			// The payload is "CALL" followed by the destination number, e.g. 123 gives "CALL123".
			message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

			String payload = "CALL"
				+ MainForm.getDestinationField(owner).getString();
			if (MainForm.isSkypeEnabled(owner))
			{
				payload += "SKYPE" + MainForm.getDestinationField(owner).getString();
			}

			message.setPayloadText(payload);

			/**
			 * sending
			 */
			connection.send(message);

			/**
			 * wait please indication
			 */
			Alert alert = new Alert("", "  wait please  ", null, AlertType.INFO);
			// The alert shows for 5000 ms, five seconds, before the previous screen returns.
			alert.setTimeout(5000);
			MainForm.getDisplay(owner).setCurrent(alert);
		}
		catch (Exception e)
		{
			Alert alert = new Alert("", "  some error occured  " + e, null, AlertType.ERROR);
			alert.setTimeout(5000);
			MainForm.getDisplay(owner).setCurrent(alert);
		}
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
       /**
		 * restore
		 */

		MainForm.getDestinationField(owner).setConstraints(TextField.PHONENUMBER);
		if (MainForm.isSkypeEnabled(owner))
		{
			MainForm.getDestinationField(owner).setConstraints(TextField.ANY);
		}

	}
}
