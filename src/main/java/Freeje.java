/*
 * MIDlet entry point: the constructor keeps this instance in a static field, and startApp creates
 * a MainForm and makes it the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Freeje extends MIDlet
{
	static Freeje instance;
	private Display display = Display.getDisplay(this);
	
	public Freeje()
	{
		instance = this;
	}
	
	public void startApp()
	{
		System.out.println("start!!!!!!!!!!!!!!!!!!");
		MainForm form = new MainForm();
		display.setCurrent(form);
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
}
