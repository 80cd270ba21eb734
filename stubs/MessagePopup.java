// Stand-in for the outside "more" promotion popup, which can't be had here. It offers one link,
// the given one or the MIDlet's MIDlet-Info-URL attribute, in a plain MIDP Alert.
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MessagePopup
{
	private MIDlet midlet;

	public MessagePopup(MIDlet midlet, int leftSoftKey, int rightSoftKey, int a, int b, int c, int d, int e, String language){
		this.midlet = midlet;
	}

	/*
	 * Returns the link to offer, or null when there is none.
	 */
	public static String verify(MIDlet midlet, String url){
		if(url != null)
			return url;
		return midlet.getAppProperty("MIDlet-Info-URL");
	}

	/*
	 * Shows the link over the canvas; dismissing the alert returns to the canvas.
	 */
	public void show(Canvas canvas){
		Alert alert = new Alert(null, verify(midlet, null), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, canvas);
	}
}
