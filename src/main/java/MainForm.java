/*
 * Runs the main screen of a MIDlet for placing calls, checking balance and refilling credit. A
 * single Form is emptied and refilled with the items of whichever screen is active, and
 * currentState decides which commands appendCommands attaches. Settings and the server URL list
 * are each kept as one record, in the SETTINGS2 and URL record stores, and on first start they are
 * filled from application properties. Each command builds a query string signed with an hpa value,
 * hashed from the request fields and the user PIN, and hands it to HttpRequestTask or SmsSendTask
 * on a Timer. Package-level static methods let those tasks read and change this form's state,
 * report server error codes and apply server-sent URL lists, gateways and version numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MainForm extends Form implements CommandListener,
		ItemStateListener {
	/**
	 * Screen identifiers passed to appendCommands; 0, with no constant, is the call form, and 4 is
	 * the login/settings screen.
	 */
	private static int STATE_REFILL = 1;
	public static int STATE_METHOD = 2;
	public static int STATE_NEXT = 3;
	public static int STATE_ERROR = 5;
	private static int STATE_SETTINGS = 4;

	// 0 is the call form state
	private int currentState;

	/**
	 * These four flags come from the skype, google, payment and sms application properties in the
	 * constructor. They decide which call types, which regime choice and whether the refill
	 * command appear.
	 */
	private boolean skypeEnabled = true;
	private boolean smsMode = false;
	private boolean googleEnabled = true;
	private boolean paymentEnabled = true;
	/**
	 * urls always holds urlCount + 1 entries, so a count of 0 still means one URL.
	 */
	private int urlCount = 0;
	private int urlIndex = 0;
	private String version;
	private String midletVersion;
	private String appName;
	/**
	 * False while no usable login and password are stored; the settings screen then offers no
	 * Cancel, so the user cannot leave it without saving.
	 */
	private boolean settingsValid;

	/**
	 * Indexed by methodGroup's selected index when the pay2 and pay3 requests are built, so its
	 * order must match the entries of that group.
	 */
	KeyValue[] methods;

	private JsonFormBuilder helper = null;

	private Display display;
	private Timer timer;
	private Timer animationTimer;
	/**
	 * Set at the end of the constructor; alerts return to this form when they time out.
	 */
	private static Form mainForm;

	private String gateway;
	private String currentUrl;
	private String phoneNumber;
	private String userId;
	private String userPin;
	/**
	 * Index into regimeItems: 0 sends requests by SMS, 1 by HTTP. It defaults to 1 when nothing is
	 * stored.
	 */
	private int selectedMode;

	private String[] regimeItems = { "sms", "gprs" };
	private String[] allCallTypeItems = { "Phone", "Skype", "Google" };
	private String[] skypeCallTypeItems = { "Phone", "Skype" };
	private String[] googleCallTypeItems = { "Phone", "Google" };
	private String[] phoneCallTypeItems = { "Phone" };

	/**
	 * Shared by both the URL and SETTINGS2 stores; each load or save opens it, uses it and closes
	 * it again, and openRecordStore leaves it null when opening fails.
	 */
	private static RecordStore recordStore;
	private static RecordEnumeration recordEnum;

	private Command callCommand = new Command("Call", Command.ITEM, 1);
	private Command balanceCommand = new Command("Check balance",
			Command.ITEM, 2);
	private Command saveCommand = new Command("Save", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel", Command.OK, 2);
	private Command settingsCommand = new Command("Settings", Command.ITEM, 4);
	private Command refillCommand = new Command("Refill balance",
			Command.ITEM, 3);
	private Command okCommand = new Command("Ok", Command.ITEM, 1);
	private Command payOkCommand = new Command("Ok", Command.ITEM, 2);
	private Command nextCommand = new Command("Next", Command.ITEM, 1);
	private Command backCommand = new Command("Back", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 4);
	private Command confirmCommand = new Command("Ok", Command.ITEM, 2);

	private TextField destinationField;
	private TextField phoneField;
	private TextField yourPhoneField;
	private TextField loginField;
	private TextField passwordField;
	private TextField sumField;
	private ChoiceGroup regimeGroup;
	private ChoiceGroup callTypeGroup;
	private ChoiceGroup methodGroup;

	private FrameAnimator animationTask;

	private String[] urls;

	/**
	 * The number typed on the settings screen, kept so a task can read it through getPendingNumber
	 * after the server confirms the change.
	 */
	private String pendingNumber;

	public MainForm() {
		super(Freeje.instance.getAppProperty("MIDlet-Name"));

		// Integer.parseInt throws NumberFormatException if any of these properties is missing or
		// not numeric.
		if (Integer.parseInt(Freeje.instance.getAppProperty("skype")) == 0)
			skypeEnabled = false;
		if (Integer.parseInt(Freeje.instance.getAppProperty("google")) == 0)
			googleEnabled = false;
		if (Integer.parseInt(Freeje.instance.getAppProperty("payment")) == 0)
			paymentEnabled = false;
		if (Integer.parseInt(Freeje.instance.getAppProperty("sms")) == 1)
			smsMode = true;
		version = Freeje.instance.getAppProperty("version");
		midletVersion = Freeje.instance.getAppProperty("MIDlet-Version");
		appName = Freeje.instance.getAppProperty("app_name");

		loadUrls();

		display = Display.getDisplay(Freeje.instance);

		// Deleting by ascending index skips items that shift down into a freed slot. The outer
		// while repeats the pass until the form is empty. With three items, the first pass deletes
		// the 1st and 3rd, and the second pass deletes the one left.
		while (this.size() != 0) {
			for (int i = 0; i < this.size(); i++) {
				this.delete(i);
			}
		}

		settingsValid = true;

		// Opening without create throws when SETTINGS2 does not exist yet, and that is how a first
		// start is detected.
		try {
			recordStore = RecordStore.openRecordStore("SETTINGS2", false);
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			recordStore = null;
		}
		if (recordStore == null) { // first start
			// On first start loadSettings creates the empty store and fills the fields from
			// properties. Only when both the login and the PIN are present are they saved straight
			// away.
			loadSettings();
			if (userPin == null)
				userPin = "";
			if (userId == null)
				userId = "";
			if (userId.length() == 0 || userPin.length() == 0) {
				settingsValid = false;
				showLoginForm();
			} else {
				saveSettings();
				showCallForm();
			}
		} else {
			showCallForm();
		}

		// Exit is added here and never removed by removeCommands, so every screen keeps it.
		this.addCommand(exitCommand);
		appendCommands(currentState);
		this.setCommandListener(this);

		mainForm = this;

	}

	public static Form getMainForm() {
		return mainForm;
	}

	/**
	 * Rewrites SETTINGS2 as exactly one record by deleting and recreating the store. The write
	 * order must match the read order in loadSettings, or every later field is misread. Every
	 * storage and stream error is swallowed.
	 */
	private void saveSettings() {

		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore.deleteRecordStore("SETTINGS2");
		} catch (RecordStoreException e) {
		}
		openRecordStore("SETTINGS2");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream leDat = new DataOutputStream(baos);
		try {
			leDat.writeInt(selectedMode);
			leDat.writeUTF(gateway);
			leDat.writeUTF(phoneNumber);
			leDat.writeInt(urlCount);
			leDat.writeInt(urlIndex);
			leDat.writeUTF(userId);
			leDat.writeUTF(userPin);
			leDat.writeUTF(version);
			leDat.close();
		} catch (IOException e) {
		}
		try {
			recordStore.addRecord(baos.toByteArray(), 0,
					baos.toByteArray().length);
		} catch (RecordStoreException e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		System.out.println("");

	}

	/**
	 * Stores urlCount followed by urlCount + 1 strings, the layout loadUrls reads back. urls must
	 * already hold that many entries.
	 */
	private void saveUrls() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore.deleteRecordStore("URL");
		} catch (RecordStoreException e) {
		}
		openRecordStore("URL");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream leDat = new DataOutputStream(baos);
		try {
			leDat.writeInt(urlCount);
			for (int i = 0; i < urlCount + 1; i++)
				leDat.writeUTF(urls[i]);

			leDat.close();
		} catch (IOException e) {
		}
		try {
			recordStore.addRecord(baos.toByteArray(), 0,
					baos.toByteArray().length);
		} catch (RecordStoreException e) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Uses the stored URL record when one exists. Otherwise it reads additional_url_count and the
	 * url0…urlN properties: a count of 2 loads url0, url1 and url2, and saveUrls then stores them.
	 */
	private void loadUrls() {
		openRecordStore("URL");
		recordEnum = null;
		try {
			recordEnum = recordStore.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
		}

		if (recordEnum == null || recordEnum.numRecords() == 0) {
			urlCount = Integer
					.parseInt(Freeje.instance.getAppProperty("additional_url_count"));
			urls = null;
			System.gc();
			urls = new String[urlCount + 1];
			for (int i = 0; i < urlCount + 1; i++)
				urls[i] = Freeje.instance.getAppProperty("url" + i);
			saveUrls();
		} else {

			byte buffer[] = new byte[2000];
			try {
				// nextRecord replaces the preallocated buffer, so its size does not limit how long
				// the record can be.
				buffer = recordEnum.nextRecord();
			} catch (RecordStoreException e2) {

			}
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream leDat = new DataInputStream(bais);
			try {

				urlCount = leDat.readInt();
				urls = null;
				System.gc();
				urls = new String[urlCount + 1];
				for (int i = 0; i < urlCount + 1; i++) {
					urls[i] = leDat.readUTF();
				}

				leDat.close();
			} catch (IOException e1) {

			}
		}
		try {
			recordEnum.destroy();
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Fills mode, gateway, phone, URL count and index, login, PIN and version. It takes them from
	 * the single stored record, or from application properties when the store is empty. The
	 * gateway is only taken from sms_gateway in SMS mode.
	 */
	private void loadSettings() {
		openRecordStore("SETTINGS2");
		recordEnum = null;
		try {
			recordEnum = recordStore.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
		}

		if (recordEnum == null || recordEnum.numRecords() == 0) {
			if (smsMode)
				gateway = Freeje.instance.getAppProperty("sms_gateway");
			else
				gateway = "";
			phoneNumber = Freeje.instance.getAppProperty("phone_number");
			selectedMode = 1;
			urlCount = Integer
					.parseInt(Freeje.instance.getAppProperty("additional_url_count"));
			urlIndex = 0;
			userId = Freeje.instance.getAppProperty("user_id");
			userPin = Freeje.instance.getAppProperty("user_pin");

		} else {

			byte buffer[] = new byte[200];
			try {
				buffer = recordEnum.nextRecord();
			} catch (RecordStoreException e2) {

			}
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream leDat = new DataInputStream(bais);
			try {

				selectedMode = leDat.readInt();
				gateway = leDat.readUTF();
				phoneNumber = leDat.readUTF();
				urlCount = leDat.readInt();
				urlIndex = leDat.readInt();
				userId = leDat.readUTF();
				userPin = leDat.readUTF();
				version = leDat.readUTF();
				leDat.close();
			} catch (IOException e1) {

			}
		}
		try {
			recordEnum.destroy();
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Creates the store if it does not exist; on any failure recordStore becomes null.
	 */
	private static void openRecordStore(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			recordStore = null;
		}
	}

	/**
	 * Reloads settings first so that the fields show the stored values rather than unsaved edits.
	 */
	private void showLoginForm() {

		while (this.size() != 0) {
			for (int i = 0; i < this.size(); i++) {
				this.delete(i);
			}
		}

		loadSettings();

		loginField = new TextField("Login", userId, 40, TextField.ANY);
		this.append(loginField);
		passwordField = new TextField("Password", userPin, 20, TextField.ANY);
		this.append(passwordField);
		if (smsMode) {
			regimeGroup = new ChoiceGroup("Select regime:", Choice.EXCLUSIVE,
					regimeItems, null);
			// selectedMode must be 0 or 1 here, the two indices of regimeItems.
			regimeGroup.setSelectedIndex(selectedMode, true);

			this.append(regimeGroup);
		}

		phoneField = new TextField("My phone number", phoneNumber, 17,
				TextField.PHONENUMBER);
		this.append(phoneField);
		currentState = STATE_SETTINGS;
	}

	/**
	 * Builds the call screen with a call type choice whose items follow the enabled flags; "Phone"
	 * is always item 0. The destination field starts in phone-number form because item 0 is
	 * selected.
	 */
	private void showCallForm() {
		loadSettings();

		while (this.size() != 0) {
			for (int i = 0; i < this.size(); i++) {
				this.delete(i);
			}
		}

		if (skypeEnabled && googleEnabled)
			callTypeGroup = new ChoiceGroup("Select call type:",
					Choice.EXCLUSIVE, allCallTypeItems, null);
		else if (skypeEnabled)
			callTypeGroup = new ChoiceGroup("Select call type:",
					Choice.EXCLUSIVE, skypeCallTypeItems, null);
		else if (googleEnabled)
			callTypeGroup = new ChoiceGroup("Select call type:",
					Choice.EXCLUSIVE, googleCallTypeItems, null);
		else
			callTypeGroup = new ChoiceGroup("Select call type:",
					Choice.EXCLUSIVE, phoneCallTypeItems, null);
		callTypeGroup.setSelectedIndex(0, true);
		// Listening for item changes lets itemStateChanged retype the destination field when the
		// user picks another call type.
		this.setItemStateListener(this);
		this.append(callTypeGroup);

		if (callTypeGroup.getSelectedIndex() == 0)
			destinationField = new TextField("Input destination phone number",
					"", 17, TextField.PHONENUMBER);
		else
			destinationField = new TextField("Input destination skype login",
					"", 32, TextField.ANY);

		this.append(destinationField);
		yourPhoneField = new TextField("Your phone number", phoneNumber, 17,
				TextField.PHONENUMBER);
		this.append(yourPhoneField);
		currentState = 0;
	}

	/**
	 * Single decimal field for the refill amount; okCommand reads it in state STATE_REFILL.
	 */
	private void showRefillForm() {

		while (this.size() != 0) {
			for (int i = 0; i < this.size(); i++) {
				this.delete(i);
			}
		}
		sumField = new TextField("Refill sum:", "", 20, TextField.DECIMAL);

		this.append(sumField);
		currentState = STATE_REFILL;
	}

	/**
	 * Reacts only to changes in the call type choice. It clears the destination and sets its
	 * constraints, label and length: 17 characters for a phone number, 32 for a Skype or Google
	 * name. The text is cleared first, because text already typed may not fit the new constraints.
	 */
	public final void itemStateChanged(Item item) {
		String type;
		if (item == callTypeGroup) {
			if (destinationField != null) {
				destinationField.setString("");
				if (callTypeGroup.getSelectedIndex() == 0) {
					destinationField.setConstraints(TextField.PHONENUMBER);
					destinationField.setLabel("Input destination phone number");
					destinationField.setMaxSize(17);
				} else {
					destinationField.setConstraints(TextField.ANY);
					destinationField.setMaxSize(32);
					type = callTypeGroup.getString(callTypeGroup
							.getSelectedIndex());
					if (type.compareTo("Skype") == 0) {
						destinationField
								.setLabel("Input destination skype login");
						destinationField.setMaxSize(32);
					} else if (type.compareTo("Google") == 0) {
						destinationField
								.setLabel("Input destination google name");
						destinationField.setMaxSize(32);
					} else {
						destinationField
								.setLabel("Input destination phone number");
						destinationField.setMaxSize(17);
					}
				}
			}
		}
	}

	/**
	 * Every command first drops all screen commands, then runs its branch, which may change
	 * currentState. It finally reattaches the commands for whatever state is current. Network
	 * requests run as Timer tasks scheduled 10 ms later, off the event thread.
	 */
	public final void commandAction(Command c, Displayable d) {
		removeCommands();
		if (c == exitCommand) {
			Freeje.instance.destroyApp(true);
			Freeje.instance.notifyDestroyed();
		} else if (c == saveCommand) {

			// Outside SMS mode the regime is forced to HTTP and the gateway is cleared.
			if (smsMode) {
				selectedMode = this.regimeGroup.getSelectedIndex();
				gateway = Freeje.instance.getAppProperty("sms_gateway");
			} else {
				selectedMode = 1;
				gateway = "";
			}
			userId = loginField.getString();
			userPin = passwordField.getString();

			// The checks run in order (phone, login, password), so only the first missing value is
			// reported.
			if ("".compareTo(this.phoneField.getString()) == 0
					|| this.phoneField.getString() == null) {
				showInfo("  Input your phone number  ");
			} else if ("".compareTo(userId) == 0 || userId == null) {
				showInfo("  Input login  ");
			} else if ("".compareTo(userPin) == 0 || userPin == null) {
				showInfo("  Input password  ");
			} else {

				if (phoneNumber == null)
					phoneNumber = "";

				timer = new Timer();

				String oldnum;
				// "-1" stands in for the old number when none has been stored yet.
				if (phoneNumber.compareTo("") == 0)
					oldnum = "-1";
				else
					oldnum = phoneNumber;
				pendingNumber = this.phoneField.getString();

				HttpRequestTask hrt = new HttpRequestTask(this, "?c=nn1&id=" + userId
						+ "&hpa="
						+ computeHash("Uj;nn1;dR;" + userId + ";3G;" + oldnum
								+ ";JS;" + pendingNumber + ";FB;" + "SP1_PLACEHOLDER"
								+ ";Wd;" + userPin + ";Wa") + "&sp1="
						+ "SP1_PLACEHOLDER" + "&oldnum=" + oldnum + "&newnum="
						+ this.phoneField.getString() + "&nsb=" + version, (byte) 0);
				timer.schedule(hrt, 10);

			}
		} else if (c == cancelCommand) {
			showCallForm();
		} else if (c == callCommand) {
			// Reloads settings so that the regime and gateway saved last decide how the call is
			// sent.
			loadSettings();

			if (selectedMode == 0 && smsMode) {
				timer = new Timer();

				SmsSendTask sst = new SmsSendTask(this);
				timer.schedule(sst, 10);
			} else if (selectedMode == 1) {
				timer = new Timer();
				String type = callTypeGroup.getString(callTypeGroup
						.getSelectedIndex());
				HttpRequestTask hrt;

				if (this.destinationField.getString().compareTo("") == 0) {
					showInfo(" Please input destination " + type);
				} else if (this.yourPhoneField.getString().compareTo("") == 0) {
					showInfo(" Please input your number ");
				} else if (type.compareTo("Phone") == 0) {
					hrt = new HttpRequestTask(this, "?c=c1&id=" + userId + "&hpa="
							+ computeHash("aa;c1;Zy;"
									+ this.yourPhoneField.getString() + ";Jl;"
									+ userId + ";2G;"
									+ this.destinationField.getString()
									+ ";SK;" + "SP1_PLACEHOLDER" + ";Bs;" + userPin
									+ ";Ac") + "&sp1=" + "SP1_PLACEHOLDER" + "&innum="
							+ this.yourPhoneField.getString() + "&outnum="
							+ this.destinationField.getString() + "&nsb="
							+ version, (byte) 0);
					timer.schedule(hrt, 10);
				} else if (type.compareTo("Skype") == 0) {
					if (validateSkypeLogin(this.destinationField.getString())) {
						hrt = new HttpRequestTask(this, "?c=c2&id=" + userId
								+ "&hpa="
								+ computeHash("V5;c2;Zy;"
										+ this.yourPhoneField.getString()
										+ ";Jl;" + userId + ";2G;"
										+ this.destinationField.getString()
										+ ";SK;" + "SP1_PLACEHOLDER" + ";Bs;" + userPin
										+ ";Ty") + "&sp1=" + "SP1_PLACEHOLDER"
								+ "&innum=" + this.yourPhoneField.getString()
								+ "&outnum="
								+ this.destinationField.getString() + "&nsb="
								+ version, (byte) 0);
						timer.schedule(hrt, 10);
					}
				} else if (type.compareTo("Google") == 0) {
					hrt = new HttpRequestTask(this, "?c=c3&id="
									+ userId
									+ "&hpa="
									+ computeHash("aa;c3;Zy;"
											+ this.yourPhoneField.getString()
											+ ";Jl;" + userId + ";2G;"
											+ this.destinationField.getString()
											+ ";SK;" + "SP1_PLACEHOLDER" + ";Bs") + "&sp1="
									+ "SP1_PLACEHOLDER" + "&innum="
									+ this.yourPhoneField.getString()
									+ "&outnum="
									+ this.destinationField.getString()
									+ "&nsb=" + version, (byte) 0);
					timer.schedule(hrt, 10);
				}
			}

		} else if (c == settingsCommand) {
			while (this.size() != 0) {
				for (int i = 0; i < this.size(); i++) {
					this.delete(i);
				}
			}
			showLoginForm();
		}

		else if (c == balanceCommand) {
			timer = new Timer();
			HttpRequestTask hrt = new HttpRequestTask(this, buildBalanceUrl(), (byte) 0);
			timer.schedule(hrt, 10);
		} else if (c == okCommand) {
			timer = new Timer();
			String sum = sumField.getString();
			if (sum == null)
				sum = "";
			if (sum.compareTo("") == 0)
				showInfo("  No sum entered ");
			else {
				HttpRequestTask hrt = new HttpRequestTask(this, "?c=pay1&id="
						+ userId + "&sp1=SP1_PLACEHOLDER&nsb=" + version + "&sum="
						+ sumField.getString() + "&hpa="
						+ computeHash("J1;pay1;TK;" + sumField.getString()
								+ ";Io;" + userId + ";Er;" + "SP1_PLACEHOLDER" + ";Ui;"
								+ userPin + ";Cv"), (byte) 0);
				timer.schedule(hrt, 10);
			}

		} else if (c == refillCommand) {
			showRefillForm();
		} else if (c == payOkCommand) {

			timer = new Timer();
			HttpRequestTask hrt = new HttpRequestTask(this, "?c=pay2&id="
					+ userId + "&sp1=" + "SP1_PLACEHOLDER" + "&nsb=" + version + "&sum="
					+ sumField.getString() + "&method_pay="
					+ methods[methodGroup.getSelectedIndex()].value + "&hpa="
					+ computeHash("W4;pay2;Pl;" + sumField.getString() + ";Dr;"
							+ userId + ";Ui;" + "SP1_PLACEHOLDER" + ";KQ;"
							+ methods[methodGroup.getSelectedIndex()].value
							+ ";Sq;" + userPin + ";Iy"), (byte) 0);
			timer.schedule(hrt, 10);

		} else if (c == nextCommand) {

			// collectValues gathers the answers from the form that handleErrorCode built from
			// server data for code 20.
			String fullData = helper.collectValues();
			timer = new Timer();
			HttpRequestTask hrt = new HttpRequestTask(this, buildPaymentUrl(fullData));
			timer.schedule(hrt, 10);

		} else if (c == backCommand) {
			showCallForm();
		} else if (c == confirmCommand) {
			showCallForm();
		}

		appendCommands(currentState);
	}

	/**
	 * Builds the balance request with a 5-digit random number whose first digit is never 0. For
	 * example the digits 4, 0, 7, 1, 9 give "40719". The number is both signed and sent as rndm.
	 */
	private String buildBalanceUrl() {
		Random generator = new Random();
		String rndm = "";
		int nextRndm;
		for (int j = 0; j < 5; j++) {
			// Math.abs of the remainder by 10 keeps each digit in 0–9 even when nextInt is
			// negative.
			nextRndm = Math.abs(generator.nextInt() % 10);
			while (j == 0 && nextRndm == 0)
				nextRndm = Math.abs(generator.nextInt() % 10);
			rndm += nextRndm;
		}
		return "?c=gb1&id=" + userId + "&hpa="
				+ computeHash("Kj;gb1;Et;" + userId + ";2G;" + rndm + ";SK;"
						+ "SP1_PLACEHOLDER" + ";Bs;" + userPin + ";Yz") + "&sp1="
				+ "SP1_PLACEHOLDER" + "&rndm=" + rndm + "&nsb=" + version;
	}

	/**
	 * The hash covers fullData before its spaces are encoded. Each space then becomes %20, so "a b
	 * c" is sent as "a%20b%20c". The loop ends because the inserted text contains no space.
	 */
	private String buildPaymentUrl(String fullData) {
		String hpa = computeHash("Eo;pay3;Ed;"
				+ methods[methodGroup.getSelectedIndex()].value + ";iU;"
				+ userId + ";Gr;" + "SP1_PLACEHOLDER" + ";Hf;" + fullData + ";Ke;"
				+ userPin + ";Op");
		while (fullData.indexOf(" ") != -1)
			fullData = fullData.substring(0, fullData.indexOf(" ")) + "%20"
					+ fullData.substring(fullData.indexOf(" ") + 1);
		return "?c=pay3&id=" + userId + "&sp1=" + "SP1_PLACEHOLDER" + "&nsb=" + version
				+ "&full_data=" + fullData + "&method_pay="
				+ methods[methodGroup.getSelectedIndex()].value + "&hpa=" + hpa;
	}

	/**
	 * Returns the text starting one character after the first occurrence of findStr, up to the
	 * next newline or the end. If findStr does not occur, it returns "". For "Engine-number:42\n"
	 * and the key "Engine-number" the result is "42".
	 */
	private static String extractValue(String response, String findStr) {
		int index = response.indexOf(findStr);
		if (index == -1)
			return "";
		index += findStr.length() + 1;
		StringBuffer temp = new StringBuffer();
		for (; index < response.length(); index++) {
			if (response.charAt(index) == '\n')
				break;
			temp.append(response.charAt(index));
		}
		return temp.toString();
	}

	/**
	 * Allows only ASCII letters, digits, '-', '_' and '.' and at least 6 characters. The
	 * 32-character limit comes from the field's maximum size.
	 */
	private boolean validateSkypeLogin(String destination) {
		if (destination.length() < 6) {
			showError("Skype login should be 6 to 32 symbols");
			return false;
		}
		for (int j = 0; j < destination.length(); j++) {
			if ((destination.charAt(j) < '0' || destination.charAt(j) > '9')
					&& (destination.charAt(j) < 'A' || destination.charAt(j) > 'Z')
					&& (destination.charAt(j) < 'a' || destination.charAt(j) > 'z')
					&& destination.charAt(j) != '-'
					&& destination.charAt(j) != '_'
					&& destination.charAt(j) != '.') {
				showError("You can input only A-z, 0-9, \"-\", \"_\" and \".\" symbols");
				return false;
			}
		}
		return true;
	}

	/**
	 * Removing a command the form does not hold has no effect, so this can run in any state.
	 */
	private void removeCommands() {
		System.out.println("remove commands");
		this.removeCommand(callCommand);
		this.removeCommand(balanceCommand);
		this.removeCommand(saveCommand);
		this.removeCommand(cancelCommand);
		this.removeCommand(settingsCommand);
		this.removeCommand(refillCommand);
		this.removeCommand(okCommand);
		this.removeCommand(payOkCommand);
		this.removeCommand(nextCommand);
		this.removeCommand(backCommand);
		this.removeCommand(confirmCommand);
	}

	/**
	 * Rebuilds the command set for a screen state. An unknown state leaves only Exit.
	 */
	private void appendCommands(int formState) {
		System.out.println("append commands " + formState);
		removeCommands();
		System.out.println("after remove");
		if (formState == 0) {
			this.addCommand(callCommand);System.out.println("1");
			this.addCommand(balanceCommand);System.out.println("2");
			if (paymentEnabled){this.addCommand(refillCommand);System.out.println("3");}
			this.addCommand(settingsCommand);System.out.println("4");
		} else if (formState == STATE_REFILL) {
			this.addCommand(okCommand);
			this.addCommand(backCommand);
		} else if (formState == STATE_METHOD) {
			this.addCommand(payOkCommand);
			this.addCommand(backCommand);
		} else if (formState == STATE_NEXT) {
			this.addCommand(nextCommand);
			this.addCommand(backCommand);
		} else if (formState == STATE_SETTINGS) {
			this.addCommand(saveCommand);
			if (settingsValid)
				this.addCommand(cancelCommand);
		} else if (formState == STATE_ERROR) {
			this.addCommand(confirmCommand);
		}

	}

	private void showInfo(String message) {
		System.out.println("show info");
		Alert info = new Alert("Info", message, null, AlertType.INFO);
		info.setTimeout(5000);
		// Commands are restored before the alert is shown, so the form has them when the alert
		// times out and control returns to it.
		appendCommands(currentState);
		display.setCurrent(info, mainForm);

	}

	private void showError(String errorMsg) {
		Alert errorMessage = new Alert("Error", errorMsg, null, AlertType.ERROR);
		errorMessage.setTimeout(5000);

		display.setCurrent(errorMessage, mainForm);
		appendCommands(currentState);

	}

	/**
	 * Brings the main form back and waits 100 ms. It then stops a given HTTP task through its
	 * cancelled flag and closes its streams. The catch also covers an animator or timer that was
	 * never set.
	 */
	public final void stopAnimation(Object task) {
		System.out.println("stop Animation");
		display.setCurrent(mainForm);
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		if (task != null) {
			HttpRequestTask hrt = (HttpRequestTask) task;
			hrt.cancelled = true;
			hrt.closeStreams();
		}
		try {
			animationTask.running = false;
			animationTask.cancel();
			animationTimer.cancel();
		} catch (Exception e) {
		}
		animationTask = null;

	}

	/**
	 * Hashes the platform-default bytes of str with Md5Digest and returns the digest as hex text,
	 * which is sent as the hpa parameter.
	 */
	private static String computeHash(String str) {
		Md5Digest m = new Md5Digest(str.getBytes());

		return Md5Digest.toHex(m.digest());
	}

	/**
	 * Static accessors with package access let the request and animation classes work on a given
	 * form; each setter returns the value it was given.
	 */
	static void removeCommandsOf(MainForm mainForm) {
		mainForm.removeCommands();
	}

	static Timer setAnimationTimer(MainForm mainForm, Timer timer) {
		mainForm.animationTimer = timer;
		return timer;
	}

	static FrameAnimator setAnimationTask(MainForm mainForm, FrameAnimator fa) {
		mainForm.animationTask = fa;
		return fa;
	}

	static FrameAnimator getAnimationTask(MainForm mainForm) {
		return mainForm.animationTask;
	}

	static Timer getAnimationTimer(MainForm mainForm) {
		return mainForm.animationTimer;
	}

	static Display getDisplay(MainForm mainForm) {
		return mainForm.display;
	}

	static int getUrlIndex(MainForm mainForm) {
		return mainForm.urlIndex;
	}

	static String getAppName(MainForm mainForm) {
		return mainForm.appName;
	}

	static String getMidletVersion(MainForm mainForm) {
		return mainForm.midletVersion;
	}

	static int getUrlCount(MainForm mainForm) {
		return mainForm.urlCount;
	}

	static String setCurrentUrl(MainForm mainForm, String currentUrl) {
		mainForm.currentUrl = currentUrl;
		return currentUrl;
	}

	static String[] getUrls(MainForm mainForm) {
		return mainForm.urls;
	}

	static String getCurrentUrl(MainForm mainForm) {
		return mainForm.currentUrl;
	}

	/**
	 * True only if the response contains the text "Request responded".
	 */
	static boolean isResponseOk(String respData) {
		if (respData.indexOf("Request responded") == -1)
			return false;
		else
			return true;
	}

	static String extractField(String respData, String fieldName) {
		return extractValue(respData, fieldName);
	}

	/**
	 * Maps a server error code to a message and shows it after stopping the animation; a code not
	 * listed gives an empty message. Code 20 instead carries a form description in text. It is
	 * rebuilt through helper, which must already be set, and no alert is shown.
	 */
	static void handleErrorCode(MainForm mainForm, int errorCode, String text) {
		String message = "";
		if (errorCode == 1)
			message = "Incoming data not found";
		else if (errorCode == 2)
			message = "Wrong application request";
		else if (errorCode == 3)
			message = "Command not found";
		else if (errorCode == 4)
			message = "Wrong login";
		else if (errorCode == 5)
			message = "Wrong password";
		else if (errorCode == 6)
			message = "Not enough credit to make calls";
		else if (errorCode == 7)
			message = "Call cannot reach your number";
		else if (errorCode == 8)
			message = "Call cannot reach destination number";
		else if (errorCode == 9)
			message = "Temporary problem. Please try again later";
		else if (errorCode == 10)
			message = "Wrong application assembly number";
		else if (errorCode == 11)
			message = "Please, download new version from site";
		else if (errorCode == 15)
			message = "Wrong incoming data";
		else if (errorCode == 16)
			message = "Server error";
		else if (errorCode == 19)
			message = "Payment method available for this user not found";
		else if (errorCode == 20) {

			while (mainForm.size() != 0) {
				for (int i = 0; i < mainForm.size(); i++) {
					mainForm.delete(i);
				}
			}

			mainForm.helper.setSource(text);
			mainForm.helper.parseItems();
			mainForm.helper.appendTo(MainForm.mainForm);

			mainForm.appendCommands(mainForm.currentState);

			mainForm.stopAnimation(null);
		}
		if (errorCode != 20) {
			mainForm.stopAnimation(null);
			mainForm.showInfo(" " + message + " ");
		}

	}

	/**
	 * Applies a server status. 1 replaces the URL list and version; 2 replaces the gateway and
	 * version when a gateway is sent; 3 only informs; 4 informs and returns false. Any other
	 * status returns true without changes.
	 */
	static boolean handleServerResponse(MainForm mainForm, int statusEngine,
			String response) {
		String temp;
		if (statusEngine == 1) {
			// The ';'-separated list gives urlCount = number of separators. For "a;b;c" urlCount
			// is 2 and urls becomes {"a", "b", "c"}, with the last entry taken from the remainder
			// after the loop.
			temp = extractValue(response, "New-url");
			mainForm.urlCount = 0;
			for (int i = 0; i < temp.length(); i++) {
				if (temp.charAt(i) == ';')
					mainForm.urlCount++;
			}
			mainForm.urls = null;
			System.gc();
			mainForm.urls = new String[mainForm.urlCount + 1];
			for (int i = 0; i < mainForm.urlCount; i++) {
				mainForm.urls[i] = temp.substring(0, temp.indexOf(";"));
				temp = temp.substring(temp.indexOf(";") + 1);
			}
			mainForm.urls[mainForm.urlCount] = temp;
			mainForm.saveUrls();

			mainForm.version = extractValue(response, "Engine-number");
			mainForm.saveSettings();
		} else if (statusEngine == 2) {
			// An empty or missing New-gate leaves the gateway and the stored settings unchanged.
			temp = extractValue(response, "New-gate");
			if (temp.compareTo("") != 0) {
				mainForm.gateway = temp;
				mainForm.version = extractValue(response, "Engine-number");
				mainForm.saveSettings();
			}

		} else if (statusEngine == 3) {
			mainForm.showInfo(" New version is available ");
		} else if (statusEngine == 4) {
			mainForm
					.showInfo("New version is available. Current version will not work!");
			return false;
		}
		return true;
	}

	static void showCallFormOf(MainForm mainForm) {
		mainForm.showCallForm();
	}

	static int getCurrentState(MainForm mainForm) {
		return mainForm.currentState;
	}

	static void appendCommandsOf(MainForm mainForm, int currentState) {
		mainForm.appendCommands(currentState);
	}

	static void showInfoOf(MainForm mainForm, String message) {
		mainForm.showInfo(message);
	}

	static String setPhoneNumber(MainForm mainForm, String number) {
		mainForm.phoneNumber=number;
		return number;
	}

	static String getPendingNumber(MainForm mainForm) {
		return mainForm.pendingNumber;
	}

	static void saveSettingsOf(MainForm mainForm) {
		mainForm.saveSettings(); 
	}

	static boolean markSettingsValid(MainForm mainForm) {
		mainForm.settingsValid=true;
		return true;
	}

	static TextField getSumField(MainForm mainForm) {
		return mainForm.sumField; 
	}

	static ChoiceGroup setMethodGroup(MainForm mainForm, ChoiceGroup group) {
		mainForm.methodGroup = group;
		return group;
	}

	static ChoiceGroup getMethodGroup(MainForm mainForm) {
		return mainForm.methodGroup;
	}

	static int setCurrentState(MainForm mainForm, int state) {
		mainForm.currentState = state;
		return state;
	}

	static JsonFormBuilder setHelper(MainForm mainForm, JsonFormBuilder helper) {
		mainForm.helper=helper;
		return helper;
	}

	static JsonFormBuilder getHelper(MainForm mainForm) {
		return mainForm.helper;
	}

	static void showErrorOf(MainForm mainForm, String message) {
		mainForm.showError(message);
	}

	static int setUrlIndex(MainForm mainForm, int urlIndex) {
		mainForm.urlIndex=urlIndex;
		return urlIndex;
	}

	static TextField getDestinationField(MainForm mainForm) {
		return mainForm.destinationField;
	}

	static boolean isSkypeEnabled(MainForm mainForm) {
		return mainForm.skypeEnabled;
	}

	static String getGateway(MainForm mainForm) {
		return mainForm.gateway;
	}

}
