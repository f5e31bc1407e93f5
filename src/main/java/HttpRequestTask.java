/*
 * Runs as a TimerTask that POSTs a form-encoded body to one of the owner form's urls and acts on
 * the reply. run removes the form's commands and shows a "Wait please" screen animated by a
 * FrameAnimator on its own Timer. It then tries urls from the saved index, moving to the next
 * index after a non-200 status or an exception. In a 200 reply, the Status and Req-command fields
 * decide how the owner form is updated. Cancel and the cancelled flag end the task early, and a
 * reply that ends the loop saves its url index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * Class for http post of data.
 * It starts with the last used url and switches to the next one if the connection fails.
 */
final class HttpRequestTask extends TimerTask
{

	/**
	 * reference to main form
	 */
	private final MainForm owner;

	/**
	 * count of bytes read when the content length is unknown
	 */
	private int bytesRead;

	/**
	 * Our http connection
	 */
	private HttpConnection connection;
	
	/**
	 * Stream to get data from.
	 */
	private InputStream inputStream;
	
	/**
	 * Stream to send data to.
	 */
	private DataOutputStream outputStream;

	/**
	 * task can be canceled. we need to know when
	 */
	boolean cancelled;

	/**
	 * String to be sent to server
	 */
	private String requestBody;

	/**
	 * passed to Connector.open as the timeouts flag
	 */
	private boolean timeouts;
	
	/**
	 * HTTP status of the latest attempt; only 200 leads to reading the reply.
	 */
	private int responseCode;
	/**
	 * Length from the response header, or -1 when the server sends none; -1 selects reading until
	 * the stream ends.
	 */
	private long contentLength;
	

	/**
	 * The byte argument only picks this overload; its value isn't read, and timeouts is always set
	 * true here.
	 */
	public HttpRequestTask(final MainForm ownerParam, final String data, byte withTimeouts)
	{
		owner = ownerParam;
		cancelled = false;
		requestBody = data;
		timeouts = true;
	}

	/**
	 * timeouts is false, so Connector.open is not asked to throw timeout exceptions.
	 */
	public HttpRequestTask(final MainForm ownerParam, final String data)
	{
		owner = ownerParam;
		cancelled = false;
		requestBody = data;
		timeouts = false;
	}

	/**
	 * closing of all streams
	 */
	final void closeStreams()
	{
		// Each close has its own try, so a stream that is null, never opened or already closed
		// doesn't keep the later ones open; calling this twice in a row is therefore harmless.
		try
		{
			inputStream.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			outputStream.close();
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

	/**
	 * "Wait please" screen shown while the request runs; its Cancel ends this request
	 */
	final class CancelForm extends Form implements CommandListener
	{

		private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		CancelForm(final String title)
		{
			super(title);
			addCommand(cancelCommand);
			setCommandListener(this);
		}

		/**
		 * Any command on this screen acts as Cancel: the owner stops this task's animation and
		 * gets back the commands for its current state.
		 */
		public final void commandAction(final Command c, final Displayable d)
		{
			owner.stopAnimation(HttpRequestTask.this);
			MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
		}
	}

	public final void run()
	{

		// Commands are removed while the request runs so no second action can start; the exit
		// paths below put them back with appendCommandsOf.
		MainForm.removeCommandsOf(owner);

		// Each request gets its own Timer and FrameAnimator, stored on the owner so later calls
		// reach them through MainForm.
		MainForm.setAnimationTimer(owner, new Timer());
		MainForm.setAnimationTask(owner, new FrameAnimator());
		MainForm.getAnimationTask(owner).running = true;

		ImageItem imageItem = new ImageItem("", null,
			ImageItem.LAYOUT_CENTER, "wait please...",
			ImageItem.LAYOUT_DEFAULT);
		// The animator gets a reference to the image item placed on the wait screen.
		MainForm.getAnimationTask(owner).imageItem = imageItem;
		CancelForm cancelForm = new CancelForm("Wait please");
		cancelForm.append(imageItem);
		// The first animation run comes 50 ms after scheduling, and the wait screen is then made
		// current.
		MainForm.getAnimationTimer(owner)
			.schedule(MainForm.getAnimationTask(owner), 50L);
		MainForm.getDisplay(owner).setCurrent(cancelForm);

		/**
		 * current index
		 */
		int activeUrlIndex = MainForm.getUrlIndex(owner);

		/**
		 * count of connection attempts
		 */
		int attemptsCount = 0;

		// Each pair here starts with '&', as the caller's data is expected to; the leading '&' is
		// cut before sending, so "&a=1" goes out as "a=1&appname=...&appversion=...".
		requestBody += "&appname=" + MainForm.getAppName(owner);
		requestBody += "&appversion=" + MainForm.getMidletVersion(owner);

		/**
		 * all actions are wrapped in loop
		 */
		while (attemptsCount < (MainForm.getUrlCount(owner) + 1))
		{

			// Up to urlCount + 1 attempts are made, one per index from 0 to urlCount; with
			// urlCount 2 and saved index 1, the urls at 1, 2 and then 0 are tried.
			try
			{

				/**
				 * renewing of url from array and it's index.
				 */
				MainForm.setCurrentUrl(owner, MainForm.getUrls(owner)[activeUrlIndex]);

				/**
				 * task was cancelled
				 */
				if (cancelled)
				{
					// Cancel before connecting ends the task and leaves the form as the Cancel
					// handler set it.
					return;
				}

				connection =
					(HttpConnection) Connector.open(MainForm.getCurrentUrl(owner),
						Connector.READ_WRITE, timeouts);

				connection.setRequestMethod(HttpConnection.POST);

				/**
				 * remove the leading '&'
				 */
				String body = requestBody.substring(1);

				outputStream = connection.openDataOutputStream();
				// The body is encoded with the platform's default encoding.
				outputStream.write(body.getBytes());

				// Asking for the response code sends the request and waits for the status line.
				responseCode = connection.getResponseCode();

				String s = "";
				/**
				 * in case of OK response gets status and message
				 */
				if (responseCode == HttpConnection.HTTP_OK)
				{

					/**
					 * opening input stream
					 */
					inputStream = connection.openInputStream();

					if (connection instanceof HttpConnection)
					{

						/**
						 * count of bytes
						 */
						contentLength =
							connection.getLength();

						// With a known length, exactly that many bytes are read, in requests of at
						// most 500; for 1200 bytes the requests ask for 500, 500, then 200, and a
						// short read just loops for the rest.
						if (contentLength != -1)
						{
							ByteArrayOutputStream received = new ByteArrayOutputStream();
							byte[] chunk = new byte[500];
							long nCurrent = 0;
							while (nCurrent < contentLength)
							{
								long left = contentLength - nCurrent;
								int b =
									inputStream.read(chunk,
										0,
										(left < chunk.length ? (int) left
											: chunk.length));
								if (b == -1)
								{
									// A stream ending before the stated length lands in the catch
									// below and counts as a failed attempt.
									throw new IOException("Unexpected end of stream");
								}
								received.write(chunk, 0, b);
								nCurrent += b;
							}
							
							s = new String(received.toByteArray());
						}
						else
						{
							// With an unknown length, the reply is read in chunks of up to 200 bytes
							// until the stream ends.
							ByteArrayOutputStream received = new ByteArrayOutputStream();
							byte[] buf = new byte[200];
							int b;
							while ((b = inputStream.read(buf, 0, buf.length)) != -1)
							{
								received.write(buf, 0, b);
							}
							// bytesRead is set only on this path, so the empty-answer check below
							// fires only when the length was unknown.
							bytesRead = received.size();
							s = new String(received.toByteArray()).trim();
						}
					}
					/**
					 * all streams are closed
					 */
					closeStreams();

					// A Cancel pressed while the reply was being read discards the reply.
					if (cancelled)
						return;

					/**
					 * no answer, no show
					 */
					if (contentLength == -1 && bytesRead == 0)
					{
						owner.stopAnimation(this);
						MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
						MainForm.showErrorOf(owner, " Empty answer ");
						closeStreams();
						continue;
					}

					if (MainForm.isResponseOk(s))
					{

						// handling of returned data

						String command = MainForm.extractField(s, "Req-command");
						// A missing or non-numeric Status makes parseInt throw, which the catch
						// below treats as a failed attempt.
						int code = Integer.parseInt(MainForm.extractField(s, "Status"));


						int statusEngine = 0;
						boolean versionWorks = true;

						// Any non-zero Status ends the loop as handled, so this url's index is
						// saved: code 20 passes the whole reply to handleErrorCode, other codes
						// pass only the Text-Err field.
						if (code != 0)
						{
							if (code != 20)
							{
								MainForm.handleErrorCode(owner, code, MainForm.extractField(s, "Text-Err"));
								break;
							}
							MainForm.handleErrorCode(owner, code, s);
							break;
						}

						try
						{
							// A missing or malformed Status-engine leaves statusEngine at 0, and
							// handleServerResponse is then not called.
							statusEngine = Integer.parseInt(MainForm.extractField(s, "Status-engine"));
						}
						catch (Exception x)
						{
						}

						/**
						 * non-zero engine status is handled by the form
						 */
						if (statusEngine != 0)
						{
							// Its result decides whether the command below is acted on; false ends
							// the loop with no dispatch.
							versionWorks = MainForm.handleServerResponse(owner, statusEngine, s);
						}

						/**
						 * dispatch by requested command
						 */
						if (versionWorks)
						{
							// c1, c2 and c3 all show the call form plus the per-minute cost taken
							// from Cost-per-minut.
							if (command.compareTo("c1") == 0 || command.compareTo("c2") == 0 || command.compareTo("c3") == 0)
							{
								String costPerMinute = MainForm.extractField(s, "Cost-per-minut");
								owner.stopAnimation(this);
								MainForm.showCallFormOf(owner);
								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
								MainForm.showInfoOf(owner, "  Wait for call please.  \r\n Cost per minute: $" + costPerMinute);

							}
							else if (command.compareTo("nn1") == 0)
							{
								// nn1 confirms the pending number: it becomes the phone number,
								// and settings are saved and marked valid.
								MainForm.setPhoneNumber(owner, MainForm.getPendingNumber(owner));
								MainForm.saveSettingsOf(owner);
								MainForm.markSettingsValid(owner);
								owner.stopAnimation(this);
								MainForm.showCallFormOf(owner);
								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
							}
							else if (command.compareTo("gb1") == 0)
							{
								String balance = MainForm.extractField(s, "Balance");
								owner.stopAnimation(this);
								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));

								MainForm.showInfoOf(owner, " Your balance: $" + balance);
								System.out.println("gb1 finished");
							}
							else if (command.compareTo("pay1") == 0)
							{
								String methodList = MainForm.extractField(s, "AllPaymentMethods");
								// The choice labels are the keys of the parsed methods, in the
								// same order, so a selected index maps back to owner.methods.
								owner.methods = PaymentMethodParser.parseMethods(methodList);
								String[] methodsNames = new String[owner.methods.length];
								for (int i = 0; i < owner.methods.length; ++i)
								{
									methodsNames[i] = owner.methods[i].key;
								}

								// The sum can no longer be edited once payment methods are
								// offered.
								MainForm.getSumField(owner).setConstraints(TextField.UNEDITABLE);
								MainForm.setMethodGroup(owner, new ChoiceGroup(
									"Payment Methods",
									ChoiceGroup.EXCLUSIVE,
										methodsNames,
									null));

								owner.stopAnimation(this);
								owner.append(MainForm.getMethodGroup(owner));
								MainForm.setCurrentState(owner, MainForm.STATE_METHOD);
								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
							}

							else if (command.equals("pay2"))
							{
								MainForm.setHelper(owner, new JsonFormBuilder());
								try
								{
									MainForm.getHelper(owner).setSource(s);
								}
								catch (Exception e)
								{
								}

								MainForm.getHelper(owner).parseItems();

								owner.stopAnimation(this);

								// Deleting at a rising index skips the item that shifts into the
								// freed place, so the while repeats passes until the form is
								// empty; for items a, b, c the first pass removes a and c, the
								// second removes b.
								while (MainForm.getMainForm().size() != 0)
									{
									for(int i = 0; i < MainForm.getMainForm().size(); ++i)
										owner.delete(i);
								}

								MainForm.getHelper(owner).appendTo(MainForm.getMainForm());

								MainForm.setCurrentState(owner, MainForm.STATE_NEXT);

								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
							}
							else if (command.equals("pay3"))
							{
								// pay3 reads items under FieldsShow instead of ShowForm and moves
								// the form to STATE_ERROR.
								MainForm.setHelper(owner, new JsonFormBuilder("FieldsShow"));
								try
								{
									MainForm.getHelper(owner).setSource(s);
								}
								catch (Exception e)
								{
								}

								MainForm.getHelper(owner).parseItems();

								while (MainForm.getMainForm().size() != 0)
									{
									for(int i = 0; i < MainForm.getMainForm().size(); ++i)
										owner.delete(i);
								}

								MainForm.getHelper(owner).appendTo(MainForm.getMainForm());

								MainForm.setCurrentState(owner, MainForm.STATE_ERROR);

								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));

								owner.stopAnimation(this);
								break;
							}

							else
							{
								// An unknown command only restores the commands; the reply isn't
								// shown.
								owner.stopAnimation(this);
								MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
								System.out.println("+++++++++++++++++++++++++unknown command");
								break;
							}
						}
						// Reached after a handled reply or when handleServerResponse returned
						// false; leaving the loop here saves this url's index.
						break;
					}
					else
					{
						// A 200 reply that fails isResponseOk is shown as an error, and no further
						// url is tried.
						owner.stopAnimation(this);
						MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
						MainForm.showErrorOf(owner, "No request response  " + s);
						break;
					}
				}
				// Reached only on a non-200 status, since every 200 path above breaks, continues
				// or returns; that status counts as a failed attempt.
				closeStreams();
				++attemptsCount;
				++activeUrlIndex;

				/**
				 * wrap the index around the urls count
				 */
				if (activeUrlIndex == (MainForm.getUrlCount(owner) + 1))
				{
					// Indices run from 0 to urlCount inclusive; with urlCount 2, index 3 goes back
					// to 0.
					activeUrlIndex = 0;
				}
			}
			catch (Exception e)
			{
				// An exception after Cancel ends the task with commands restored, instead of
				// moving on to another url.
				if (cancelled)
				{
					System.out.println(
						"--------------------------- CANCEL TT " + e);

					MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
					return;
				}

				// Any other exception counts as a failed attempt, the same as a non-200 status.
				closeStreams();
				++attemptsCount;
				++activeUrlIndex;

				/**
				 * wrap the index around the urls count
				 */
				if (activeUrlIndex == (MainForm.getUrlCount(owner) + 1))
				{
					activeUrlIndex = 0;
				}

			}
		}

		/**
		 * all urls failed
		 */
		if (attemptsCount >= (MainForm.getUrlCount(owner) + 1))
		{
			// Every attempt failed, so no url index is saved and an error is shown over the
			// current state.
			owner.stopAnimation(this);
			MainForm.appendCommandsOf(owner, MainForm.getCurrentState(owner));
			MainForm.showErrorOf(owner, "Some problems with internet connection");
			return;
		}
		// The paths that break don't advance activeUrlIndex, so the saved index is the url that
		// answered, and the next request starts there.
		MainForm.setUrlIndex(owner, activeUrlIndex);
		MainForm.saveSettingsOf(owner);
	}
}
