/*
 * Records drawing commands into one of two fixed-size lists and replays the other list when the
 * canvas paints, so game code builds a frame with the add methods and then calls swapBuffers to
 * show it. Each add method writes a type code and its parameters into parallel arrays at the write
 * list's current count, then calls advance. paint walks the read list in order, keeping fill and
 * outline colours as running state that the colour commands change. List commands are drawn
 * through GameEngine, which paint attaches to the Graphics first and detaches afterwards. Key
 * presses and releases, visibility changes and orientation changes are passed to the engine, with
 * a short input block and a landscape pause screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayListCanvas extends Canvas implements Runnable {
   private static final int BUFFER_COUNT = 2;
   /**
    * Commands per list; when a list reaches this count, advance forces an early swap.
    */
   private static final int LIST_CAPACITY = 300;
   /**
    * Base offset added to every glyph index; with 0, a glyph index equals its position in the font
    * strip.
    */
   private static final int IMG_DIGIT_START = 0;

   private GameEngine engine;
   /**
    * Index of the list being recorded; readIndex below is the list paint replays. swapBuffers
    * flips writeIndex between 0 and 1.
    */
   private int writeIndex;
   private int readIndex;
   /**
    * Number of recorded commands in each list; paint reads only the first counts[readIndex]
    * entries.
    */
   private int[] counts = new int[BUFFER_COUNT];
   private int[][] types = new int[BUFFER_COUNT][LIST_CAPACITY];
   /**
    * Parameter slots per command. Slots 0 and 1 are x and y for drawn commands and r and g for
    * colours. Slot 4 is an image id, a font index or, for rectangles, the border width. Slots 7 to
    * 10 hold a source region, or for text a clip switch and a clip rectangle. Slots 12 and 13 are
    * read only by type 8.
    */
   private int[][][] args = new int[BUFFER_COUNT][LIST_CAPACITY][14];
   /**
    * One boolean per command that selects a border for images and rectangles, or an outline for
    * text.
    */
   private boolean[][][] flags = new boolean[BUFFER_COUNT][LIST_CAPACITY][1];
   /**
    * Strings for text and glyph commands; other command types leave their entry unchanged.
    */
   private String[][] texts = new String[BUFFER_COUNT][LIST_CAPACITY];
   /**
    * Time in milliseconds before which key events are dropped; 0 means no block is pending.
    */
   private long inputBlockUntil = 0;
   /**
    * Set by hideNotify and checked by showNotify, so onResume only follows a pause.
    */
   public volatile boolean hidden = false;
   /**
    * True while the screen is landscape; key events are ignored and paint covers the frame with
    * the rotate hint.
    */
   private boolean rotating = false;
   private Image rotateImage;

   /**
    * Loads images only when engine.nextScreen is -1 and publishes the result as engine.activeIndex
    * under the engine's lock; otherwise it publishes 0.
    */
   public final void run() {
      int actives = 0;
      if (this.engine.nextScreen == -1) {
         actives = this.engine.loadImages();
      }

      synchronized(this.engine) {
         this.engine.activeIndex = actives;
      }
   }

   // Maps a character to its glyph offset: digits 0-9, then '-', 'x', ' ', '*'.
   private static final int glyphIndex(String s, int i) {
      char ch = s.charAt(i);
      if (ch >= '0' && ch <= '9') return ch - '0';
      switch (ch) {
        case '-':
          return IMG_DIGIT_START + 10;

        case 'x':
          return IMG_DIGIT_START + 11;

        case ' ':
          return IMG_DIGIT_START + 12;

        case '*':
          return IMG_DIGIT_START + 13;

        // Any other character falls back to the same glyph as '0'.
        default:
          return IMG_DIGIT_START + 0;
      }
   }

   /**
    * Recording starts in list 0 with both lists empty. readIndex also defaults to 0, so a paint
    * before the first swap replays the list being filled.
    */
   public DisplayListCanvas(GameEngine engine) {
      this.engine = engine;
      this.writeIndex = 0;
      this.counts[0] = 0;
      this.counts[1] = 0;
   }

   /**
    * Only the write list's count is reset; the read list is untouched, so a repaint still shows
    * the last frame.
    */
   public final void clearWriteBuffer() {
      this.counts[this.writeIndex] = 0;
   }

   /**
    * Has the same effect as clearWriteBuffer: old entries stay in the arrays and later adds
    * overwrite them.
    */
   public final void rewindWriteBuffer() {
      this.counts[this.writeIndex] = 0;
   }

   // A full list is flushed to the screen before recording continues.
   private final void advance() {
      // Counts the command just written at the old position as part of the list.
      this.counts[this.writeIndex]++;
      // After the swap the write index points at the other buffer, so clearing empties the fresh
      // list. Swapping at LIST_CAPACITY keeps the count from indexing past the arrays.
      if (this.counts[this.writeIndex] == LIST_CAPACITY) {
         this.swapBuffers();
         this.clearWriteBuffer();
      }
   }

   /**
    * Type 0 draws the whole image with its top-left corner at (x, y). Slots 2 and 3 are not
    * written here, and paint does not read them for this type.
    */
   public final void addIcon(int x, int y, int imageId, boolean bordered, int borderWidth) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = borderWidth;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = bordered;
      this.advance();
   }

   public final void addCenteredIcon(int x, int y, int w, int h, int imageId, boolean bordered, int borderWidth) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 0;
      // Centres the image by its real size: a box 40 wide with an image 16 wide places it at x +
      // 12. An image larger than the box gives a negative offset.
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x + (w - this.engine.getImageWidth(imageId)) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y + (h - this.engine.getImageHeight(imageId)) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = borderWidth;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = bordered;
      this.advance();
   }

   public final void addScaledIcon(int x, int y, int sx, int sy, int sw, int sh, int imageId, boolean bordered, int borderWidth) {
      // Type 6 draws the region (sx, sy, sw, sh) of the image at (x, y).
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 6;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = borderWidth;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = bordered;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = sx;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = sy;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = sw;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = sh;
      this.advance();
   }

   public final void addCenteredScaledIcon(int x, int y, int w, int h, int sx, int sy, int sw, int sh, int imageId, boolean bordered, int borderWidth) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 6;
      // Centres by the region size sw and sh, because that is the size that is drawn, not the full
      // image.
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x + (w - sw) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y + (h - sh) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = borderWidth;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = bordered;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = sx;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = sy;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = sw;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = sh;
      this.advance();
   }

   /**
    * Type 1 with every extra slot zeroed, so a reused entry carries no stale clip switch. Slot 7
    * set to 0 sends it to drawAlignedText with the w and h box.
    */
   public final void addText(int x, int y, int w, int h, String string, int fontIndex) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 1;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][2] = w;
      this.args[this.writeIndex][this.counts[this.writeIndex]][3] = h;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = fontIndex;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][6] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][11] = 0;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = false;
      this.texts[this.writeIndex][this.counts[this.writeIndex]] = string;
      this.advance();
   }

   /**
    * Slot 7 set to 1 makes paint call drawClippedText with the clip rectangle in slots 8 to 11.
    * The w and h slots are zeroed because that path does not read them.
    */
   public final void addStyledText(int x, int y, String string, int fontIndex, int clipX, int clipY, int clipWidth, int clipHeight) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 1;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][2] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][3] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = fontIndex;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][6] = 0;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = 1;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = clipX;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = clipY;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = clipWidth;
      this.args[this.writeIndex][this.counts[this.writeIndex]][11] = clipHeight;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = false;
      this.texts[this.writeIndex][this.counts[this.writeIndex]] = string;
      this.advance();
   }

   /**
    * Type 2 fills w by h in the fill colour. Its border width sits in slot 4, not slot 5 as for
    * images.
    */
   public final void addRect(int x, int y, int w, int h, boolean bordered, int borderWidth) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][2] = w;
      this.args[this.writeIndex][this.counts[this.writeIndex]][3] = h;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = borderWidth;
      this.flags[this.writeIndex][this.counts[this.writeIndex]][0] = bordered;
      this.advance();
   }

   /**
    * Type 7 cuts each character from one strip image, at source x = sx + glyphIndex * cw and
    * source y = sy, in cells cw by ch.
    */
   public final void addTextLine(int x, int y, int sx, int sy, int cw, int ch, String string, int imageId, int spacing) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 7;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = spacing;
      this.texts[this.writeIndex][this.counts[this.writeIndex]] = string;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = sx;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = sy;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = cw;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = ch;
      // Each glyph advance equals the cell width cw, so glyphs sit edge to edge apart from the
      // spacing.
      this.args[this.writeIndex][this.counts[this.writeIndex]][11] = cw;
      this.advance();
   }

   public final void addCenteredText(int x, int y, int w, int h, int sx, int sy, int cw, int ch, int advance, String string, int imageId, int spacing) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 7;
      // Text width is one spacing gap between each pair of characters plus a per-character width:
      // cw, or advance when imageId is 140. "12" with cw 8 and spacing 2 gives 2*8 + 2 = 18, so in
      // a box 40 wide it starts 11 pixels in. An empty string gives minus one spacing and draws
      // nothing.
      int tw = (string.length() - 1) * spacing;

      for(int i = 0; i < string.length(); ++i) {
         if (imageId != 140) {
            tw += cw;
         } else {
            tw += advance;
         }
      }

      // Vertical centring uses the cell height ch, since every glyph cell is ch tall.
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = x + (w - tw) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = y + (h - ch) / 2;
      this.args[this.writeIndex][this.counts[this.writeIndex]][4] = imageId;
      this.args[this.writeIndex][this.counts[this.writeIndex]][5] = spacing;
      this.texts[this.writeIndex][this.counts[this.writeIndex]] = string;
      this.args[this.writeIndex][this.counts[this.writeIndex]][7] = sx;
      this.args[this.writeIndex][this.counts[this.writeIndex]][8] = sy;
      this.args[this.writeIndex][this.counts[this.writeIndex]][9] = cw;
      this.args[this.writeIndex][this.counts[this.writeIndex]][10] = ch;
      // paint moves the cursor by this value for each character. The width above uses it only when
      // imageId is 140.
      this.args[this.writeIndex][this.counts[this.writeIndex]][11] = advance;
      this.advance();
   }

   /**
    * Type 4 draws nothing. It sets the colour for later fills and text in the same list, until the
    * next type 4.
    */
   public final void addFillColor(int r, int g, int b) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 4;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = r;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = g;
      this.args[this.writeIndex][this.counts[this.writeIndex]][2] = b;
      this.advance();
   }

   /**
    * Type 5 sets the colour for borders and text outlines that follow in the list.
    */
   public final void addBorderColor(int r, int g, int b) {
      this.types[this.writeIndex][this.counts[this.writeIndex]] = 5;
      this.args[this.writeIndex][this.counts[this.writeIndex]][0] = r;
      this.args[this.writeIndex][this.counts[this.writeIndex]][1] = g;
      this.args[this.writeIndex][this.counts[this.writeIndex]][2] = b;
      this.advance();
   }

   /**
    * The finished write list becomes the read list. serviceRepaints makes the pending paint run
    * before this returns. The new write list keeps its old count, so recording appends after it
    * until a clear method resets it.
    */
   public final void swapBuffers() {
      this.readIndex = this.writeIndex;
      this.writeIndex = 1 - this.writeIndex;
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics g) {
      this.engine.attachGraphics(g);
      // Fill and outline colours restart as white on every paint, so colour commands take effect
      // only inside their own list. cr is the horizontal cursor for glyph commands.
      int fr = 255, fg = 255, fb = 255, or = 255, og = 255, ob = 255, cr = 0;

      for(int i = 0; i < this.counts[this.readIndex]; ++i) {
         if (this.types[this.readIndex][i] == 0) {
            this.engine.drawImage(this.args[this.readIndex][i][4], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1]);
            if (this.flags[this.readIndex][i][0]) {
               int w = this.engine.getImageWidth(this.args[this.readIndex][i][4]);
               int h = this.engine.getImageHeight(this.args[this.readIndex][i][4]);
               this.engine.setColor(or, og, ob);

               // Draws borderWidth nested rectangles, each inset one pixel further. A 16x16 image
               // at (10, 10) with width 2 gives rectangles (10, 10, 16, 16) and (11, 11, 14, 14).
               for(int j = 0; j < this.args[this.readIndex][i][5]; ++j) {
                  this.engine.drawRectangle(this.args[this.readIndex][i][0] + j, this.args[this.readIndex][i][1] + j, w - j * 2, h - j * 2);
               }
            }
         } else if (this.types[this.readIndex][i] == 1) {
            this.engine.setFontIndex(this.args[this.readIndex][i][4]);
            // The outline draws the text four times in the outline colour, shifted one pixel
            // right, down, left and up. The fill-coloured text then goes on top.
            if (this.flags[this.readIndex][i][0]) {
               this.engine.setColor(or, og, ob);
               this.engine.drawAlignedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0] + 1, this.args[this.readIndex][i][1], this.args[this.readIndex][i][2], this.args[this.readIndex][i][3], this.args[this.readIndex][i][5], this.args[this.readIndex][i][6]);
               this.engine.drawAlignedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1] + 1, this.args[this.readIndex][i][2], this.args[this.readIndex][i][3], this.args[this.readIndex][i][5], this.args[this.readIndex][i][6]);
               this.engine.drawAlignedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0] - 1, this.args[this.readIndex][i][1], this.args[this.readIndex][i][2], this.args[this.readIndex][i][3], this.args[this.readIndex][i][5], this.args[this.readIndex][i][6]);
               this.engine.drawAlignedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1] - 1, this.args[this.readIndex][i][2], this.args[this.readIndex][i][3], this.args[this.readIndex][i][5], this.args[this.readIndex][i][6]);
            }

            this.engine.setColor(fr, fg, fb);
            // Slot 7 chooses the path: 0 for text aligned in the w and h box, otherwise text
            // clipped to slots 8 to 11.
            if (this.args[this.readIndex][i][7] == 0) {
               this.engine.drawAlignedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1], this.args[this.readIndex][i][2], this.args[this.readIndex][i][3], this.args[this.readIndex][i][5], this.args[this.readIndex][i][6]);
            } else {
               this.engine.drawClippedText(this.texts[this.readIndex][i], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1], this.args[this.readIndex][i][8], this.args[this.readIndex][i][9], this.args[this.readIndex][i][10], this.args[this.readIndex][i][11]);
            }
         } else if (this.types[this.readIndex][i] == 2) {
            this.engine.setColor(fr, fg, fb);
            // The rectangle is filled before its border rings, so the border stays visible over
            // the fill.
            this.engine.fillRectangle(this.args[this.readIndex][i][0], this.args[this.readIndex][i][1], this.args[this.readIndex][i][2], this.args[this.readIndex][i][3]);
            if (this.flags[this.readIndex][i][0]) {
               this.engine.setColor(or, og, ob);

               for(int j = 0; j < this.args[this.readIndex][i][4]; ++j) {
                  this.engine.drawRectangle(this.args[this.readIndex][i][0] + j, this.args[this.readIndex][i][1] + j, this.args[this.readIndex][i][2] - j * 2, this.args[this.readIndex][i][3] - j * 2);
               }
            }
         } else if (this.types[this.readIndex][i] == 3) {
            // Type 3 draws each character as a separate image, with id slot 4 + glyphIndex. The
            // cursor moves by that image's width, plus the spacing before every character after
            // the first.
            cr = this.args[this.readIndex][i][0];

            for(int j = 0; j < this.texts[this.readIndex][i].length(); ++j) {
               if (j > 0) {
                  cr += this.args[this.readIndex][i][5];
               }

               int idx = this.args[this.readIndex][i][4] + glyphIndex(this.texts[this.readIndex][i], j);
               this.engine.drawImage(idx, cr, this.args[this.readIndex][i][1]);
               cr += this.engine.getImageWidth(idx);
            }
         } else if (this.types[this.readIndex][i] == 4) {
            fr = this.args[this.readIndex][i][0];
            fg = this.args[this.readIndex][i][1];
            fb = this.args[this.readIndex][i][2];
         } else if (this.types[this.readIndex][i] == 5) {
            or = this.args[this.readIndex][i][0];
            og = this.args[this.readIndex][i][1];
            ob = this.args[this.readIndex][i][2];
         } else if (this.types[this.readIndex][i] == 6) {
            this.engine.drawImageRegion(this.args[this.readIndex][i][4], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1], this.args[this.readIndex][i][7], this.args[this.readIndex][i][8], this.args[this.readIndex][i][9], this.args[this.readIndex][i][10]);
            if (this.flags[this.readIndex][i][0]) {
               // The border follows the drawn region size, not the full image size.
               int w = this.args[this.readIndex][i][9];
               int h = this.args[this.readIndex][i][10];
               this.engine.setColor(or, og, ob);

               for(int j = 0; j < this.args[this.readIndex][i][5]; ++j) {
                  this.engine.drawRectangle(this.args[this.readIndex][i][0] + j, this.args[this.readIndex][i][1] + j, w - j * 2, h - j * 2);
               }
            }
         } else if (this.types[this.readIndex][i] == 7) {
            // For "-" with sx 0 and cw 8, glyphIndex is 10, so the cell is cut at source x 80. The
            // cursor then moves by slot 11, plus the spacing between characters.
            cr = this.args[this.readIndex][i][0];

            for(int j = 0; j < this.texts[this.readIndex][i].length(); ++j) {
               if (j > 0) {
                  cr += this.args[this.readIndex][i][5];
               }

               int charIdx = glyphIndex(this.texts[this.readIndex][i], j);
               this.engine.drawImageRegion(this.args[this.readIndex][i][4], cr, this.args[this.readIndex][i][1], this.args[this.readIndex][i][7] + charIdx * this.args[this.readIndex][i][9], this.args[this.readIndex][i][8], this.args[this.readIndex][i][9], this.args[this.readIndex][i][10]);
               cr += this.args[this.readIndex][i][11];
            }
         } else if (this.types[this.readIndex][i] == 8) {
            // Type 8 passes slots 7 to 10 and 12 to 13 to drawSprite. Its border uses the full
            // image size.
            this.engine.drawSprite(this.args[this.readIndex][i][4], this.args[this.readIndex][i][0], this.args[this.readIndex][i][1], this.args[this.readIndex][i][7], this.args[this.readIndex][i][8], this.args[this.readIndex][i][9], this.args[this.readIndex][i][10], this.args[this.readIndex][i][12], this.args[this.readIndex][i][13]);
            if (this.flags[this.readIndex][i][0]) {
               int w = this.engine.getImageWidth(this.args[this.readIndex][i][4]);
               int h = this.engine.getImageHeight(this.args[this.readIndex][i][4]);
               this.engine.setColor(or, og, ob);

               for(int j = 0; j < this.args[this.readIndex][i][5]; ++j) {
                  this.engine.drawRectangle(this.args[this.readIndex][i][0] + j, this.args[this.readIndex][i][1] + j, w - j * 2, h - j * 2);
               }
            }
         }
      }

      // The engine is detached before the overlay, which draws directly on g.
      this.engine.detachGraphics(g);
      // In landscape the whole list output is covered: the clip is reset to the full canvas,
      // filled black, and the hint image is centred.
      if (this.rotating) {
         g.setColor(0, 0, 0);
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         // The hint image is loaded once, on the first rotated paint. If loading fails the field
         // stays null and the next rotated paint tries again.
         if (this.rotateImage == null) {
            try {
               this.rotateImage = Image.createImage("/rotate_screen.png");
            } catch (Exception e) {
            }
         }

         g.drawImage(this.rotateImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   public void suppressInput() {
      // Key events in the next 100 milliseconds are dropped.
      this.inputBlockUntil = System.currentTimeMillis() + 100;
   }

   public final void keyPressed(int keyCode) {
      if (this.rotating) return;
      long now = System.currentTimeMillis();
      if (now < this.inputBlockUntil) return;
      
      // The first event after a block ends clears the block and calls resetEvents once before it
      // is posted. Later events skip this step while inputBlockUntil is 0.
      if (this.inputBlockUntil != 0) {
         this.inputBlockUntil = 0;
         this.engine.resetEvents();
      }
      
      // State 0 marks a press; keyReleased posts the same mapped key with state 1.
      this.engine.postEvent(this.engine.mapKeyCode(keyCode), 0);
   }

   public final void keyReleased(int keyCode) {
      if (this.rotating) return;
      long now = System.currentTimeMillis();
      if (now < this.inputBlockUntil) return;
      
      if (this.inputBlockUntil != 0) {
         this.inputBlockUntil = 0;
         this.engine.resetEvents();
      }
      
      this.engine.postEvent(this.engine.mapKeyCode(keyCode), 1);
   }

   protected void showNotify() {
      // A show with no hide before it does nothing, so onResume runs only once for each pause.
      if (!this.hidden) return;
      this.hidden = false;
      this.engine.onResume();
   }

   protected void hideNotify() {
      // Runs on every hide, including each landscape sizeChanged, so onPause can follow an earlier
      // pause with no resume between them.
      this.hidden = true;
      this.engine.onPause();
   }

   // Landscape orientation pauses the game and shows the rotate hint.
   protected void sizeChanged(int w, int h) {
      // Only a strictly wider screen counts as landscape; a square screen resumes as portrait.
      if (w > h) {
         this.rotating = true;
         this.hideNotify();
      } else {
         this.rotating = false;
         this.showNotify();
      }
   }
}
