// Cell — 棋盘上的一个方格
public final class Cell {
    // status: 0 hidden, 10 at rest, 15 swapping, 20 falling, 30 just cleared, 45 cleared and
    // waiting for shiftRows, 50 leaving the board after game over.
    public int kind = -1;
    public int status = 0;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public boolean matched;
    public boolean hinted;

    private ZK_StdApp app;
    private boolean invalid;
    // Frames left of the shake or clearing animation, the game-over delay before leaving, and
    // the special cell's picture cycle.
    private int timer;
    private int speed;
    private int frame;

    public void init(ZK_StdApp app) {
        this.app = app;
    }

    public void resetOffsets() {
        dx = 0;
        dy = 0;
    }

    public void invalidate() {
        invalid = true;
    }

    public void appear() {
        status = 10;
        timer = 0;
        invalidate();
    }

    public void freeze() {
        status = 0;
    }

    public void beginSwap() {
        status = 15;
        invalidate();
    }

    public void endSwap() {
        status = 10;
        resetOffsets();
        invalidate();
    }

    public void swapWith(Cell other) {
        int k = kind;
        kind = other.kind;
        other.kind = k;
    }

    public void clear(int mode, boolean animate) {
        status = 30;
        timer = animate ? 8 : 0;
        invalidate();
    }

    public void copyFrom(Cell other) {
        kind = other.kind;
    }

    public void startFall() {
        status = 20;
        dx = 0;
        dy = -24;
        invalidate();
    }

    public void shake() {
        if (status == 10 && timer == 0) timer = 6;
    }

    public void collapse() {
        // Lower rows leave first, so a column never runs into itself: row 0 starts after 21
        // frames and is off the board well inside the 60 frames of game over.
        status = 50;
        timer = (7 - y / 24) * 3;
        speed = 0;
    }

    // Moves the picture, handing the area it leaves to the board's redraw queue.
    private void moveTo(int ndx, int ndy) {
        app.addDirtyRect(app.boardX + x + dx, app.boardY + y + dy, 24, 24);
        dx = ndx;
        dy = ndy;
        invalidate();
    }

    public boolean update() {
        if (status == 10) {
            if (kind == 100 && ++frame % 2 == 0) invalidate();
            if (timer <= 0) return false;
            timer--;
            moveTo(timer == 0 ? 0 : (timer % 2 == 0 ? 2 : -2), 0);
            return true;
        } else if (status == 20) {
            if (dy + 6 >= 0) {
                moveTo(0, 0);
                status = 10;
                app.needsRefresh = true;
            } else moveTo(0, dy + 6);
            return true;
        } else if (status == 30) {
            if (timer > 0) {
                timer--;
                return true;
            }
            status = 45;
            invalidate();
        } else if (status == 45) {
            app.lineClearPending = true;
        } else if (status == 50) {
            if (timer > 0) {
                timer--;
                return false;
            }
            speed++;
            if (y + dy + speed >= 192) {
                moveTo(0, 0);
                status = 0;
            } else moveTo(0, dy + speed);
            return true;
        }
        return false;
    }

    public void drawBack() {
        if (!invalid) return;
        app.canvas.addFillColor(248, 248, 184);
        app.canvas.addRect(app.boardX + x, app.boardY + y, 24, 24, false, 0);
    }

    public void drawFront() {
        if (!invalid) return;
        invalid = false;
        if (status == 0 || status == 45 || kind < 0) return;
        int slot;
        if (kind == 100) slot = 152 + frame / 2 % 4;
        else {
            int column = kind;
            if (kind == 7 && app.isUnlocked()) column = 8;
            if (status == 30) slot = 130 + column;
            else if (status == 10 && timer > 0) slot = 160 + column;
            else if (kind == app.highlightIndex) slot = 11 + column * 2;
            else slot = 10 + column * 2;
        }
        app.canvas.addIcon(app.boardX + x + dx, app.boardY + y + dy, slot, false, 0);
    }
}
