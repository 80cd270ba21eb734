import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine extends MIDlet implements Runnable
{
	private int[] state = new int[8+1];
		/*
		0	currently set font
		4   read index of event queue buffer
		5	write index of event queue buffer
		6 	number of images to be loaded
		7	number of images already loaded
		8	wait time for main thread (milliseconds)
		*/
	
	public Graphics graphics;
	public Font fonts[] = new Font[33];
	private Image[] images = new Image[200];
	private long frameStartTime;
	private Random random = new Random();
	public DisplayListCanvas canvas;
	public int screenWidth;
	public int contentHeight;
	public int offsetX = 0;
	public int offsetY = 0;
	public boolean musicOn = false;
	public boolean effectsOn = false;
	private int[][] eventQueue = new int[20][2];				//width = event ID and event data
	public int nextScreen;										//new screen ID to be loaded, or -1 to restart the current screen
	public int activeIndex;
	public int[][] imageIds = new int[200][2];					//requested and actually loaded image ID, respectively; image ID -1 means empty slot
	private Display display = null;
	private Command[] commands = new Command[2];
	public final String centerTag = "%CENTER%";
	public final String indentTag = "%INDENT%";
	
	public final int spacing = 5;
	public final int tabWidth = 3;
	public final byte defaultMode = 0;
	public final byte modeOne = 1;
	public final byte modeTwo = 2;
	
	public String[] texts = new String[107];
	
	public String[][] paragraphs = new String[38][];
	
	public final String[][] languages = new String[][]{
			{"en", "ENGLISH", "Please wait...", "_English"},
			{"fr", "FRANÇAIS", "Veuillez patienter...", "_French"},
			{"de", "DEUTSCH", "Bitte warten ...", "_German"},
			{"it", "ITALIANO", "Attendi...", "_Italian"},
			{"es", "ESPAÑOL", "Cargando...", "_Spanish"},
			{"nl", "NEDERLANDS", "Even geduld...", "_Dutch"},
			{"cs", "ČEŠTINA", "Nahrávání", "_Czech"},
			{"da", "DANSK", "Please wait...", "_Danish"}};
	public int[] languageIndexes = null;
	public int loadState = 2;//0 - font only; 1 - all; 2 - loading finished
	public int langIndex = -1;
	public String okLabel = "OK";
	public String loadingText = "";
	public Font textFont = null;
	public String titleText = "";
	public int wrapWidth = 0;
	public int marginWidth = 0;

	public GameEngine(){
		// -1 in state[0] makes the first setFontIndex call always apply. -1 in state[8] marks the
		// main thread as not yet started.
		state[0] = -1;
		state[1] = -1;
		state[3] = -1;
		state[8] = -1;
	}

	public abstract void onStart();	//called on initial application launch

	public abstract void onInit();	//called when the main thread is ready to start

	public void onPause(){}	//called when the application is paused

	public void onResume(){}	//called when the application resumes

	public abstract void onUpdate();	//called every update loop

	public void onIdle(){}	//called when an update loop has used up its whole frame delay

	public void onEvent(int id,int data){}	//called when a buffered event is to be handled

	public void setLanguage(String language, Font textFont, String titleText, int wrapWidth, int marginWidth){
		this.textFont = textFont;
		this.titleText = titleText;
		this.wrapWidth = wrapWidth;
		this.marginWidth = marginWidth;
		// A single code selects that language and loads everything at once. An unknown single code
		// changes nothing except the text settings.
		if(language.length() == 2){
			for(int i = 0; i < languages.length; i++)
				if(language.compareTo(languages[i][0]) == 0){
					languageIndexes = new int[1];
					languageIndexes[0] = i;
					langIndex = 0;
					loadState = 1;
					loadingText = languages[i][2];
					return;
				}
			return;
		}
		int n = 0;
		// Codes are read as two letters every 3 characters: "en,fr,de" has length 8, giving
		// (8+1)/3 = 3 entries at offsets 0, 3 and 6. An unmatched code leaves entry 0.
		languageIndexes = new int[(language.length()+1)/3];
		for(int j = 0; j < languageIndexes.length; j++){
			for(int i = 0; i < languages.length; i++)
				if(language.substring(n, n+2).compareTo(languages[i][0]) == 0){
					languageIndexes[j] = i;
					break;
				}
			n += 3;
		}
		// Save slot 41 holds the chosen position within languageIndexes.
		langIndex = loadValue(41);
		loadState = 0;
	}

	/*
	 * Decodes UTF-8 text lines starting at byte 4 of the data; the first
	 * 107 blocks are header lines, the others are wrapped paragraphs.
	 * A trailing backslash continues a block on the next line.
	 */
	public void loadTextResource(byte[] data, int nBlocks, int[] blockWidths){
		try{
			String s = "";
			char ch = ' ';
			// Skips the first 4 bytes of the data.
			int index = 4;
			for(int block = 0; block < nBlocks; block++){
				s = "";
				Vector lines = new Vector(0,1);
				// A block takes more lines while the previous line ends in a backslash. An empty
				// line is an empty text.
				line: for(int line = 0; true; line++){
					if(line != 0){
						if(!s.endsWith("\\"))
							break line;
					}
					s = "";
					for(;; index++){
						if(data[index] == 0x0a)
							break;
						if(data[index] != 0x0d)
						{
							// Decodes 1, 2 and 3 byte UTF-8 sequences. For example, C3 A9 gives
							// (0x03<<6)|0x29 = 0xE9.
							if((data[index]&0xff)>>7 == 0)
								ch = (char)data[index];
							else
								if(((data[index]&0xff)>>5) == 6){
									ch = (char)(((data[index]&0x1f)<<6)|(data[index+1]&0x3f));
									index++;
								}
								else
									if(((data[index]&0xff)>>4) == 14){
										ch = (char)(((data[index]&0xf)<<12)|((data[index+1]&0x3f)<<6)|(data[index+2]&0x3f));
										index++; index++;
									}
							s = s+ch;
						}
					}
					index++;
					// Header blocks store each line into the same entry, so only the last line of
					// a header block is kept.
					if(block < 107){
						texts[block] = s;
					}
					else{
						lines.addElement(s.substring(0,s.length() - (s.endsWith("\\") ? 1:0)));
					}
				}
				if(block >= 107){
					paragraphs[block-107] = new String[lines.size()];
					for(int i = 0; i < lines.size(); i++)
						paragraphs[block-107][i] = (String)lines.elementAt(i);
					// blockWidths is indexed by paragraph number, not by block number.
					paragraphs[block-107] = wrapLines(textFont, blockWidths[block-107], paragraphs[block-107], block-107);
				}
			}
		}
		catch(Exception e){
		}
	}

	/*
	 * Creates and returns a version of the text wrapped to the specified
	 * pixel width. Center tags are kept on every produced line, each
	 * leading indent tag becomes two spaces on every produced line, and
	 * a line is not broken right before '?', ':' or '!'. For textIndex -1
	 * a dashed separator line follows each centered line.
	 */
	public String[] wrapLines(Font font, int width, String[] text, int textIndex){
		int n;
		String s;
		String indent;
		boolean lineDone, breakFound;
		String spaceLine = null;
		if(textIndex == -1){
			spaceLine = "-";
			// The separator is sized to the wrapWidth field, not to width. With wrapWidth 200,
			// dashes are added until the line is at least 160 px wide.
			while(font.stringWidth(spaceLine) < wrapWidth*80/100)
				spaceLine = spaceLine+"-";
			spaceLine = centerTag+spaceLine;
		}
		Vector vector = new Vector(0,1);
		for(int line = 0; line < text.length; line++){
			lineDone = false;
			s = (text[line].indexOf(centerTag)!=0 ? text[line]:text[line].substring(centerTag.length()));
			s = s.trim();
			indent = "";
			while(s.indexOf(indentTag) == 0){
				s = s.substring(indentTag.length());
				indent = indent+"  ";
			}
			s = indent+s;
			while(!lineDone){
				n = -1;
				// Text without a space is emitted whole, even when it is wider than width.
				if(font.stringWidth(s) > width && s.indexOf(' ', 0) != -1){
					breakFound = false;
					int k = indent.length();
					while(!breakFound){
						// n ends as the last space after the indent whose prefix fits. When even
						// the first word overflows, n is the first space after it.
						n = k-1;
						k = s.indexOf(' ', k);
						if(k != -1 && font.stringWidth(s.substring(0,k)) <= width){
							k++;
							continue;
						}
						breakFound = true;
						n = n >= indent.length() ? n:k;
						// Moves the break back one word so that '?', ':' or '!' does not start a
						// line. If there is no earlier space after the indent, n becomes -1 and the
						// rest is emitted unbroken.
						if((s.charAt(n+1) == '?') || (s.charAt(n+1) == ':') || (s.charAt(n+1) == '!'))
							n = s.lastIndexOf(' ', n-1) >= indent.length() ? s.lastIndexOf(' ', n-1):-1;
					}
				}
				vector.addElement((text[line].length() >= centerTag.length() && text[line].substring(0, centerTag.length()).compareTo(centerTag) == 0 ? centerTag:"")+(n == -1 ? s:s.substring(0,n)));

				if(n == -1){
					lineDone = true;
					continue;
				}
				// Continuation lines get the same indent again.
				s = indent+s.substring(n+1);
			}
			if(spaceLine != null && text[line].indexOf(centerTag) == 0)
				vector.addElement(spaceLine);
		}
		String[] wrapped = new String[vector.size()];
		for(int i = 0; i < vector.size(); i++)
			wrapped[i] = (String)vector.elementAt(i);
		vector = null;
		System.gc();
		return wrapped;
	}

	/*
	 * Sets the next screen and runs the canvas loader either on a new
	 * thread or synchronously.
	 */
	public final void switchScreen(int screenId, boolean wait){
		nextScreen = screenId;
		activeIndex = -1;
		// With wait true, the loader runs on the calling thread and finishes before this returns.
		if(!wait)
			new Thread(canvas).start();
		else canvas.run();
	}

	/*
	 * Requests the specified image id for an image slot, counting it as
	 * pending when it differs from the loaded one.
	 */
	public final void requestImage(int imageId, int id){
		// The counters restart once the previous batch is fully loaded, so progress covers only
		// the current batch.
		if(state[6] == state[7]){
	 		state[6] = 0;
	 		state[7] = 0;
	 	}
		// Requesting the id that is already loaded adds no pending work.
		if(imageIds[imageId][1] != id){
			imageIds[imageId][0] = id;
			state[6]++;
		}
 	}

	/*
	 * Restarts current screen update code.
	 */
	public final void restartScreen(boolean wait){
		state[7] = 0;
		switchScreen(-1, wait);
 	}

	/*
	 * Discards the images in the specified slot range.
	 */
	public final void unloadImages(int startId, int endId){
		for(int i = startId; i <= endId; i++){
			imageIds[i][0] = -1;
			imageIds[i][1] = -1;
			images[i] = null;
		}
		System.gc();
	}

	/*
	 * Returns percent completion of current image loading, 100 if
	 * nothing is pending, or the pending count itself if it is negative.
	 */
	public final int getLoadProgress(){
		synchronized(this){
			// Integer percent: 3 of 8 loaded gives 37.
			return (state[6] < 0) ? state[6]:(state[6] == 0) ? 100:(state[7]*100/state[6]);
		}
	}

	/*
	 * Loads every requested image that differs from the loaded one;
	 * slots 188 and 189 hold sprite sheets that are cut into tiles.
	 */
	public final int loadImages(){
		for(int imageId = 0; imageId < 200; imageId++){
			if(imageIds[imageId][0] == imageIds[imageId][1])
				continue;
			try{
				images[imageId] = null;
				if(imageIds[imageId][0] >= 0){
					// Ids listed in cachedIds load from the folder named in column 3 of the active
					// language, for example "/_German/12.png"; all other ids load from the root,
					// for example "/12.png".
					String path = ((cachedIds.containsKey(new Integer(imageIds[imageId][0])) ? ("/"+languages[languageIndexes[langIndex]][3]+"/"):"/")+imageIds[imageId][0]+".png");
					// Sheet slot 188 is cut into 24x24 tiles, 9 columns by 4 rows (a 216x96
					// sheet): row 0 goes to slots 10, 12 .. 26, row 1 to 11, 13 .. 27, row 2 to
					// 160..168 and row 3 to 130..138. The tile slots get id 188 as both requested
					// and loaded, so this loop then skips them.
					images[imageId] = Image.createImage(path);
					if(imageId == 188){
						for(int cc = 0; cc < 9; cc++){
							if(images[10+cc*2] != null){
								images[10+cc*2] = null;
							}
							if(images[11+cc*2] != null){
								images[11+cc*2] = null;
							}
							if(images[160+cc] != null){
								images[160+cc] = null;
							}
							if(images[130+cc] != null){
								images[130+cc] = null;
							}
						}
						for(int cc = 0; cc < 9; cc++){
							images[10+cc*2] = Image.createImage(24, 24);
							images[10+cc*2].getGraphics().drawRegion(images[imageId], cc*24, 0, 24, 24, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
							images[11+cc*2] = Image.createImage(24, 24);
							images[11+cc*2].getGraphics().drawRegion(images[imageId], cc*24, 24, 24, 24, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
							images[160+cc] = Image.createImage(24, 24);
							images[160+cc].getGraphics().drawRegion(images[imageId], cc*24, 48, 24, 24, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
							images[130+cc] = Image.createImage(24, 24);
							images[130+cc].getGraphics().drawRegion(images[imageId], cc*24, 72, 24, 24, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
							imageIds[10+cc*2][1] = 188;
							imageIds[10+cc*2][0] = 188;
							imageIds[11+cc*2][1] = 188;
							imageIds[11+cc*2][0] = 188;
							imageIds[160+cc][1] = 188;
							imageIds[160+cc][0] = 188;
							imageIds[130+cc][1] = 188;
							imageIds[130+cc][0] = 188;
						}
						imageIds[imageId][0] = -1;
						imageIds[imageId][1] = -1;
					}
					else if(imageId == 189){
						for(int cc = 0; cc < 9; cc++){
							if(images[90+cc*2] != null){
								images[90+cc*2] = null;
							}
							if(images[91+cc*2] != null){
								images[91+cc*2] = null;
							}
							imageIds[90+cc*2][1] = 189;
							imageIds[90+cc*2][0] = 189;
							imageIds[91+cc*2][1] = 189;
							imageIds[91+cc*2][0] = 189;
						}
						for(int cc = 0; cc < 9; cc++){
							images[90+cc*2] = Image.createImage(39, 22);
							images[90+cc*2].getGraphics().drawRegion(images[imageId], 0, cc*22, 39, 22, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
							images[91+cc*2] = Image.createImage(39, 22);
							images[91+cc*2].getGraphics().drawRegion(images[imageId], 39, cc*22, 39, 22, 0, 0, 0, Graphics.TOP|Graphics.LEFT);
						}
						imageIds[imageId][0] = -1;
						imageIds[imageId][1] = -1;
					}
					synchronized(this){
						state[7]++;
					}
				}
			}
			catch(Exception e){
				images[imageId] = null;
			}
			// A failed load still marks the slot as loaded, with a null image, so it is not
			// retried on the next call.
			imageIds[imageId][1] = imageIds[imageId][0];
		}
		// Clearing the pending count makes getLoadProgress report 100 until the next batch of
		// requests.
		state[6] = 0;
		System.gc();
		return 0;
 	}

	/*
	 * Pads the specified number's decimal representation with the padding
	 * string in front up to length mdigits.
	 */
	public static final String padNumber(int number, int mdigits, String padding){
		String str = ""+number;
		// padNumber(7, 3, "0") gives "007". A minus sign counts toward the length.
		for(;str.length() < mdigits; str = padding+str);
		return str;
	}

	/*
	 * Returns a random integer less than the specified number.
	 */
	public final int randomInt(int maxNumber){
		// The result lies in 0..maxNumber-1. A maxNumber of 0 throws ArithmeticException.
		int number = random.nextInt()%maxNumber;
		return number < 0 ? -number:number;
	}

	/*
	 * Returns a new integer matching the decimal digits in the longest
	 * prefix of the string.
	 */ 
	public static final int parseDigits(String input){
		String sub = input;
		String res = "";
		String s;
		while(sub.length() > 0){
			s = sub.substring(0,1);
			sub = (sub.length() == 1) ? "":sub.substring(1,sub.length());
			if(s.charAt(0) >= '0' && s.charAt(0) <= '9')
				res += s;
			else break;
		}
		if(res.length() == 0)
			return 0;
		// Leading zeros are removed only while more than two digits remain: "007" becomes "07",
		// then 7. An input without a leading digit gives 0.
		while(res.length() > 2 && res.charAt(0) == '0')
			res = res.substring(1,res.length());
		return Integer.parseInt(res);
	}

	/*
	 * Suspends the current thread for the specified number of milliseconds.
	 */
	public final void sleep(long msec){
		try{Thread.sleep(msec);}
		catch(Exception e){}
	}

	/*
	 * Returns MIDlet suite.properties[pname].
	 */
	public final String getPropertyById(int pname){
		return getAppProperty(""+pname);
	}

	/*
	 * Returns MIDlet suite.properties[pname].
	 */
	public final String getProperty(String pname){
		return getAppProperty(pname);
	}

	/*
	 * Requests an Exit.
	 */
	public final void quit(){
		destroyApp(false);
		notifyDestroyed();
	}

	/*
	 * Sets the main thread frame delay to the specified number of
	 * milliseconds, starting the main thread on the first call.
	 */
	public final void setFrameDelay(int msec){
		synchronized(this){
			if(state[8] < 0){
				state[8] = msec;
				new Thread(this).start();
			}
			else state[8] = msec;
		}
	}

	/*
	 * Resets the frame start time.
	 */
	public final void resetFrameTimer(){
		synchronized(this){
			frameStartTime = System.currentTimeMillis();
		}
	}

	/*
	 * Discards all pending events.
	 */
	public final void flushEvents(){
		synchronized(eventQueue){
			state[4] = state[5];
		}
	}

	/*
	 * Discards all pending events, and clears the event queue.
	 */
	public final void resetEvents(){
		synchronized(eventQueue){
			for(int i = 0; i < 20; i++){
				eventQueue[i][0] = 0;
				eventQueue[i][1] = 0;
			}
			state[4] = 0;
			state[5] = 0;
		}
	}

	/*
	 * Passes the oldest pending event to onEvent; returns false if
	 * the queue is empty.
	 */
	public final boolean dispatchEvent(){
		synchronized(eventQueue){
			if(state[4] == state[5])
				return false;
			// onEvent runs while the queue lock is held, so other threads calling postEvent wait
			// until it returns.
			onEvent(eventQueue[state[4]][0], eventQueue[state[4]][1]);
			state[4] = (state[4]+1)%20;
		}
		return true;
	}

	/*
	 * Sets one of 50 reserved save slot to the specified number.
	 */
	public final void saveValue(int pname, int val){
		try{
			RecordStore r = RecordStore.openRecordStore("int", false);
			byte[] bytes = (""+val).getBytes();
			// Record ids start at 1, so slot pname is record pname+1. The value is stored as
			// decimal text, and any failure is ignored.
			r.setRecord(pname + 1, bytes, 0, bytes.length);
			r.closeRecordStore();
		}
		catch(Exception e){}
	}

	/*
	 * Returns the current number in one of 50 reserved save slot, or 0.
	 */
	public final int loadValue(int pname){
		int n = 0;
		try{
			RecordStore r = RecordStore.openRecordStore("int", false);
			String text = new String(r.getRecord(pname + 1));
			// Unparsable or overflowing text throws and is caught, giving 0.
			n = parseDigits(text);
			r.closeRecordStore();
		}
		catch(Exception e){}
		return n;
	}

	/*
	 * Returns width of the specified image, or zero.
	 */
	public final int getImageWidth(int imageId){
		return images[imageId] != null ? images[imageId].getWidth():0;
	}

	/*
	 * Returns height of the specified image, or zero.
	 */
	public final int getImageHeight(int imageId){
		return images[imageId] != null ? images[imageId].getHeight():0;
	}

	/*
	 * Sets the current color for all text and graphics operations.
	 */
	public final void setColor(int r, int g, int b){
	    graphics.setColor(r,g,b);
	}

	/*
	 * Selects the cached font for the specified height index.
	 */
	public final void setFontIndex(int typeId){
		if(state[0] == typeId)
			return;
		state[0] = typeId;
		if(graphics != null)
			graphics.setFont(fonts[state[0]]);
	}

	/*
	 * Draws the text inside the specified box with the current font and
	 * color; horizontal alignment 1=left, 2=right, otherwise centered,
	 * vertical alignment 1=top, 2=bottom, otherwise centered.
	 */
	public final void drawAlignedText(String text,int left,int top,int width,int height,int hAlign,int vAlign){
		int baseWidth = fonts[state[0]].stringWidth(text);
		int lineHeight = fonts[state[0]].getHeight();
		// Alignment uses the width of the current font. For example, 40 px of text in a 100 px box
		// is centered at left+30.
		graphics.drawString(text, (hAlign == 1 ? left:(hAlign == 2 ? (left+(width-baseWidth)):(left+(width-baseWidth)/2)))+offsetX, (vAlign == 1 ? top:(vAlign == 2 ? (top+(height-lineHeight)):(top+(height-lineHeight)/2)))+offsetY, Graphics.TOP|Graphics.LEFT);
	}

	/*
	 * Draws the text at (left, top) clipped to the rectangle at
	 * (clipX, clipY) with the given width and height, then restores
	 * the previous clip.
	 */
	public final void drawClippedText(String text, int left, int top, int clipX, int clipY,int width,int height){
		int ox = graphics.getClipX();
		int oy = graphics.getClipY();
		int ow = graphics.getClipWidth();
		int oh = graphics.getClipHeight();
		// The clip is given in screen coordinates, so the offset is applied to it as well.
		graphics.setClip(clipX+offsetX, clipY+offsetY, width, height);
		graphics.drawString(text, left+offsetX, top+offsetY, Graphics.TOP|Graphics.LEFT);
		graphics.setClip(ox, oy, ow, oh);
	}

	/*
	 * Displays the specified image at location (x,y).
	 */
	public final void drawImage(int imageId,int x,int y)
	{
		try
		{
				graphics.drawImage(images[imageId], x+offsetX, y+offsetY, Graphics.TOP | Graphics.LEFT);
		} catch(Exception e){
		}
	}
	
	/*
	 * Displays the image region at (srcX,srcY) of the given width and
	 * height at location (x,y).
	 */
	public final void drawImageRegion(int imageId,int x,int y,int srcX,int srcY,int width,int height)
	{
		try
		{
			graphics.drawRegion(images[imageId],srcX,srcY,width,height,0,x+offsetX, y+offsetY, Graphics.TOP | Graphics.LEFT);
		} catch(Exception e){
		}
	}
	
	public final void drawSprite(int spriteId, int frameId, int dx, int dy, int base, int outline, int fill, int dir, int wd){
	}
	
	/*
	 * Fills the specified rectangular area with the current color.
	 */
	public final void fillRectangle(int left,int top,int width,int height)
	{
	    if(width < 1 || height < 1)
	    	return;
	    graphics.fillRect(left+offsetX, top+offsetY, width, height);
	}
	
	/*
	 * Frames the specified rectangular area with the current color.
	 */
	public final void drawRectangle(int left,int top,int width,int height){
	    if(width < 1 || height < 1)
	    	return;
	    // drawRect covers one pixel more than its size, hence the -1.
	    graphics.drawRect(left+offsetX, top+offsetY, width-1, height-1);
	}
	
	protected String[] softKeys=new String[2];
	
	public final void setSoftKey(int index, String s){
		if(index >= 2)
			return;
		softKeys[index]=s;
	}
	
	protected int fontHeight = 0;
	protected int footerHeight = 0;
	
	protected final void startApp(){
		// A second startApp call is a resume. Only the first call builds the fonts, canvas and
		// storage.
		if(display != null){
			flushEvents();
			resetFrameTimer();
			synchronized(this){
				onResume();
			}
			return;
		}
		// fonts[h] is the largest font no taller than h pixels. With a large font 22 px and a
		// medium font 16 px, entries 22..32 get large, 16..21 medium and the rest small.
		int i = 32;
		Font f = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_LARGE);
		if(f != null)
			for(; i >= f.getHeight(); i--)
				fonts[i] = f;
		f = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		if(f != null)
			for(; i >= f.getHeight(); i--)
					fonts[i] = f;
		f = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		if(f != null)
			for(; i >= 0; i--)
					fonts[i] = f;
		setFontIndex(12);
		display = Display.getDisplay(this);
		canvas = new DisplayListCanvas(this);
		display.setCurrent(canvas);

		for(int j=0;j<200;j++)
		{
			imageIds[j][0]=-1;	//empty slot
			imageIds[j][1]=-1;
		}
		state[6] = 0;
		state[7] = 0;
		int h = canvas.getHeight();
		canvas.setFullScreenMode(true);
		long start = System.currentTimeMillis();
		while(h == canvas.getHeight() && System.currentTimeMillis()-start <= 5000);
		// Capped at 32 so the height stays a valid fonts index.
		fontHeight = Math.min(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM).getHeight(), fonts.length-1);
		footerHeight = fontHeight;
		screenWidth = canvas.getWidth();
		contentHeight = canvas.getHeight()-footerHeight;
		try
		{
		RecordStore r = RecordStore.openRecordStore("int", true);
			byte[] bytes = "0".getBytes();
			// Ensures 50 records, each holding "0". saveValue and loadValue open the store without
			// creating it.
			while(r.getNumRecords() < 50)
				r.addRecord(bytes, 0, bytes.length);
		r.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println("RMS init error.");
			e.printStackTrace();
		}
		synchronized(this){
			onStart();
		}
	}

	protected final void destroyApp(boolean unconditional){}

	protected final void pauseApp(){
		flushEvents();
		synchronized(this){
			onPause();
		}
	}

	public static boolean showPopup = false;
	
	public final void run(){
		onInit();
		frameStartTime = System.currentTimeMillis();
		while(true){
			// Updates run under the same lock as the lifecycle callbacks and the load counters, so
			// they never overlap them.
			synchronized(this){
				onUpdate();
			}
			long t = System.currentTimeMillis();
			// The next frame start moves forward by exactly one delay instead of resetting to now,
			// so frames keep a fixed rate. With a 50 ms delay and a 70 ms update, d is -20: there
			// is no sleep, onIdle runs, and the next frame starts late to catch up.
			long d = frameStartTime+state[8]-t;
			frameStartTime += state[8];
			if(d > 0)
				sleep(d);
			else synchronized(this){
				onIdle();
			}
			
			if(showPopup){
				MessagePopup mp = new MessagePopup(this, -6, -7, 8, 1, 10, 1, 10, languages[languageIndexes[langIndex]][0]);
				mp.show(canvas);
				showPopup = false;
				canvas.repaint();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * Attaches the current OS graphics handle and selects the current font.
	 */
	public final void attachGraphics(Graphics g){
		graphics = g;
		// state[0] must already be a valid font index. startApp sets it to 12.
		graphics.setFont(fonts[state[0]]);
	}

	/*
	 * Releases the attached graphics handle.
	 */
	public final void detachGraphics(Graphics g){
		graphics = null;
	}
	
	public final int mapKeyCode(int j){
		if(j==Canvas.KEY_NUM1)return 1;
		if(j==Canvas.KEY_NUM2)return 30;
		if(j==Canvas.KEY_NUM3)return 3;
		if(j==Canvas.KEY_NUM4)return 32;
		if(j==Canvas.KEY_NUM5)return 20;
		if(j==Canvas.KEY_NUM6)return 33;
		if(j==Canvas.KEY_NUM7)return 7;
		if(j==Canvas.KEY_NUM8)return 31;
		if(j==Canvas.KEY_NUM9)return 9;
		if(j==Canvas.KEY_POUND)return 45;
		if(j==Canvas.KEY_STAR)return 44;
		if(j==-6)return 40;
		if(j==-7)return 41;
		
		// Keys not matched above are mapped through game actions, so directions and fire share the
		// codes of 2, 4, 6, 8 and 5.
		j = canvas.getGameAction(j);
		if(j==Canvas.FIRE)return 20;
				if(j==Canvas.UP)return 30;
				if(j==Canvas.RIGHT)return 33;
				if(j==Canvas.DOWN)return 31;
				if(j==Canvas.LEFT)return 32;
				return -1;
	}
	
	/*
	 * Appends the specified event to the pending event queue, dropping
	 * the oldest event when the queue is full.
	 */
	public void postEvent(int id, int val){
		// Negative ids are ignored, including the -1 that mapKeyCode returns for unmapped keys.
		if(id < 0)
			return;
		synchronized(eventQueue){
			eventQueue[state[5]][0] = id;
			eventQueue[state[5]][1] = val;
			state[5] = (state[5]+1)%20;
			if(state[4] == (state[5]+1)%20)
				state[4] = (state[4]+1)%20;
		}
	}
	
	int[] specialIds = new int[]{11, 14, 15, 18, 209, 222, 223, 224, 253, 254, 255, 256, 257, 263, 264, 265, 291, 368, 369};
	public Hashtable cachedIds = new Hashtable();
}
