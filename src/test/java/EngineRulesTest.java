/*
 * Checks single rules of GameEngine, ZK_StdApp and DisplayListCanvas with worked inputs: language
 * codes, text resource layout, line wrapping, the number helpers, the event queue, image loading,
 * display-list swapping and key blocking. Harness first brings a real game to the title, so its
 * fonts are loaded. Most checks build a fresh ZK_StdApp or Recorder, so they do not touch the
 * running engine. The wrap checks and the first half of the canvas check use the shared app.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameEngine and DisplayListCanvas that the jobs rest on. */
public class EngineRulesTest {
    /**
     * Set once in start and read by every method that needs the live game or its font 26.
     */
    static ZK_StdApp app;
    static Font font;

    /** An engine that records what it is handed. */
    static class Recorder extends GameEngine {
        /**
         * Ids in the order dispatchEvent handed them over, so order and dropped events can be
         * checked.
         */
        Vector<Integer> events = new Vector<>();
        int pauses, resumes;
        public void onStart() {}
        public void onInit() {}
        public void onUpdate() {}
        public void onEvent(int id, int data) { events.add(id); }
        public void onPause() { pauses++; }
        public void onResume() { resumes++; }
    }

    /**
     * Runs once because starting the emulator is slow; app.fonts is only filled after the title is
     * reached.
     */
    @BeforeClass
    public static void start() {
        app = Harness.toTitle(Harness.RIGHT_SOFT);
        font = app.fonts[26];
    }

    @Test
    public void setLanguageTakesOneCodeOrAList() {
        ZK_StdApp one = new ZK_StdApp();
        one.setLanguage("de", font, null, 240, 280);
        // One known code gives one language index and loadState 1, along with that language's wait
        // text.
        assertArrayEquals(new int[] {2}, one.languageIndexes);
        assertEquals(1, one.loadState);
        assertEquals("Bitte warten ...", one.loadingText);
        ZK_StdApp unknown = new ZK_StdApp();
        // An unknown code gives no indexes and loadState 2.
        unknown.setLanguage("xx", font, null, 240, 280);
        assertNull(unknown.languageIndexes);
        assertEquals(2, unknown.loadState);
        // Each code in the list is mapped in order, the unknown xx to 0, and loadState becomes 0.
        one.setLanguage("nl,xx,de", font, null, 240, 280);
        assertArrayEquals(new int[] {5, 0, 2}, one.languageIndexes);
        assertEquals(0, one.loadState);
    }

    @Test
    public void loadTextResourceReadsHeaderLinesAndContinuedParagraphs() throws Exception {
        // After the #v1 header come 107 texts. Text 5 ends in a backslash, so the next line joins
        // it and texts[5] comes out as last, yet the later texts keep their indexes up to h106. In
        // the paragraph part the same backslash splits Grün and zwei into two lines of paragraph
        // 0, and the lines p1 to p37 fill paragraphs 1 to 37.
        StringBuilder b = new StringBuilder("#v1\n");
        for (int i = 0; i < 107; i++) b.append(i == 5 ? "first\\\nlast" : "h" + i).append('\n');
        b.append("Grün\\\nzwei\n");
        for (int i = 1; i < 38; i++) b.append("p").append(i).append('\n');
        ZK_StdApp fresh = new ZK_StdApp();
        fresh.setLanguage("en", font, null, 240, 280);
        // Widths of 500 for all 38 paragraphs, so short lines like these come back as written.
        int[] widths = new int[38];
        Arrays.fill(widths, 500);
        fresh.loadTextResource(b.toString().getBytes("UTF-8"), 145, widths);
        assertEquals("h106", fresh.texts[106]);
        assertEquals("last", fresh.texts[5]);
        assertArrayEquals(new String[] {"Grün", "zwei"}, fresh.paragraphs[0]);
        assertArrayEquals(new String[] {"p37"}, fresh.paragraphs[37]);
        // An empty line still takes its index, so h2 stays text 2.
        ZK_StdApp cut = new ZK_StdApp();
        cut.loadTextResource("#v1\nh0\n\nh2\n".getBytes("UTF-8"), 145, widths);
        assertEquals("h0", cut.texts[0]);
        assertEquals("h2", cut.texts[2]);
    }

    /**
     * The timeout makes a wrap that never finishes fail the run instead of hanging it.
     */
    @Test(timeout = 10000)
    public void wrapLinesKeepsTagsAndBreaksBeforeNoMark() {
        // The width fits exactly aaa bbb, so the third word must move to the next line.
        int w = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, app.wrapLines(font, w, new String[] {"aaa bbb ccc"}, 0));
        // The centre tag is repeated on every line that comes from its paragraph.
        assertArrayEquals(new String[] {app.centerTag + "aaa bbb", app.centerTag + "ccc"},
            app.wrapLines(font, w, new String[] {app.centerTag + "aaa bbb ccc"}, 0));
        // The indent tag becomes two leading spaces that count toward the width, so no line here
        // can hold two words.
        assertArrayEquals(new String[] {"  aaa", "  bbb", "  ccc"},
            app.wrapLines(font, w, new String[] {app.indentTag + "aaa bbb ccc"}, 0));
        // A lone ? may not open a line, so bbb moves down with it even though aaa bbb would fit.
        assertArrayEquals(new String[] {"aaa", "bbb ?"}, app.wrapLines(font, w, new String[] {"aaa bbb ?"}, 0));
        int narrow = font.stringWidth("aaa");
        // A word wider than the line is kept whole on its own line.
        assertArrayEquals(new String[] {"  aaaa", "  bbb"},
            app.wrapLines(font, narrow, new String[] {app.indentTag + "aaaa bbb"}, 0));
        // A word starting with ? may not open a line either, so with no other break the paragraph
        // stays on one line past the width.
        assertArrayEquals(new String[] {"  aaa ?bbb"},
            app.wrapLines(font, font.stringWidth("  aaa"), new String[] {app.indentTag + "aaa ?bbb"}, 0));
        // With -1 as the last argument, a line starting with -- is added under the centred title.
        String[] titled = app.wrapLines(font, 500, new String[] {app.centerTag + "T"}, -1);
        assertEquals(2, titled.length);
        assertTrue(titled[1].startsWith(app.centerTag + "--"));
    }

    @Test
    public void parseDigitsAndPadNumber() {
        // Leading digits are read up to the first non-digit; with no leading digit the result is
        // 0.
        assertEquals(70, GameEngine.parseDigits("0070x9"));
        assertEquals(0, GameEngine.parseDigits("x12"));
        assertEquals(12345, GameEngine.parseDigits("12345"));
        // Padding goes on the left up to the length, with the minus sign kept after the padding; a
        // number already longer than the length stays whole.
        assertEquals("007", GameEngine.padNumber(7, 3, "0"));
        assertEquals("0-5", GameEngine.padNumber(-5, 3, "0"));
        assertEquals("1234", GameEngine.padNumber(1234, 3, "*"));
    }

    @Test
    public void eventQueueKeepsOrderDropsOldestAndFlushes() {
        Recorder r = new Recorder();
        r.postEvent(-1, 0);
        // 26 events go into a queue that keeps 18, so -1 through 7 are dropped and 8 comes out
        // first.
        for (int i = 1; i <= 25; i++) r.postEvent(i, 0);
        while (r.dispatchEvent()) {}
        assertEquals(18, r.events.size());
        assertEquals(Integer.valueOf(8), r.events.firstElement());
        assertEquals(Integer.valueOf(25), r.events.lastElement());
        r.postEvent(1, 0);
        // After a flush nothing is left to dispatch.
        r.flushEvents();
        assertFalse(r.dispatchEvent());
    }

    @Test
    public void requestedImagesLoadAndSheetsAreCut() {
        Recorder r = new Recorder();
        // A request whose second argument is 0 leaves nothing to load, so progress stays at 100.
        r.requestImage(3, 0);
        assertEquals(100, r.getLoadProgress());
        r.requestImage(188, 350);
        r.requestImage(189, 351);
        assertEquals(0, r.getLoadProgress());
        // loadImages finishes both requests before it returns.
        r.loadImages();
        assertEquals(100, r.getLoadProgress());
        // These are the slots Cell.drawFront uses for columns 0 and 8, each a 24-pixel cell cut
        // from image 188, whose own imageIds entry is -1 once it has been cut.
        for (int slot : new int[] {10, 11, 26, 27, 130, 138, 160, 168}) {
            assertEquals(24, r.getImageWidth(slot));
            assertEquals(188, r.imageIds[slot][1]);
        }
        assertEquals(39, r.getImageWidth(107));
        assertEquals(22, r.getImageHeight(90));
        assertEquals(-1, r.imageIds[188][1]);
    }

    @Test
    public void canvasPaintsTheSwappedListAndBlocksKeysAfterSuppressInput() {
        DisplayListCanvas c = new DisplayListCanvas(app);
        Image img = Image.createImage(240, 320);
        c.addFillColor(255, 0, 0);
        c.addRect(0, 0, 10, 10, false, 0);
        // Commands added after swapBuffers go to the other list, so paint shows the red square and
        // not the blue one.
        c.swapBuffers();
        c.addFillColor(0, 0, 255);
        c.addRect(0, 0, 10, 10, false, 0);
        // Paint runs under the app lock, the same lock Harness.shows holds while reading the
        // lists.
        synchronized (app) {
            c.paint(img.getGraphics());
        }
        int[] px = new int[1];
        // The square drawn at 0,0 is read back at app.offsetX and app.offsetY plus 5.
        img.getRGB(px, 0, 1, app.offsetX + 5, app.offsetY + 5, 1, 1);
        assertEquals(0xff0000, px[0] & 0xffffff);

        Recorder r = new Recorder();
        DisplayListCanvas keys = new DisplayListCanvas(r);
        // A Fire sent right after suppressInput is lost; 150 ms later Fire arrives as event 20,
        // and event 7, posted before it, is no longer in the queue.
        keys.suppressInput();
        keys.keyPressed(Harness.FIRE);
        assertFalse(r.dispatchEvent());
        Harness.sleep(150);
        r.postEvent(7, 0);
        keys.keyPressed(Harness.FIRE);
        while (r.dispatchEvent()) {}
        assertEquals(Arrays.asList(20), r.events);
    }

    @Test
    public void landscapePausesAndDropsKeysUntilPortrait() {
        Recorder r = new Recorder();
        DisplayListCanvas c = new DisplayListCanvas(r);
        // A screen wider than tall pauses the engine once and drops keys.
        c.sizeChanged(320, 240);
        c.keyPressed(Harness.FIRE);
        assertFalse(r.dispatchEvent());
        assertEquals(1, r.pauses);
        c.sizeChanged(240, 320);
        // A second portrait size in a row resumes nothing more.
        c.sizeChanged(240, 320);
        assertEquals(1, r.resumes);
        c.keyPressed(Harness.FIRE);
        assertTrue(r.dispatchEvent());
    }
}
