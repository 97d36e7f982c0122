package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextMenu {

    public TextMenu(MenuScreen parent) {
	this.game   = parent.game;
	this.screen = parent;
	
	this.selected = 0;
	// -1 marks the count of selectable pages as not yet computed; update() fills it in on the
	// first redraw.
	this.itemCount = -1;
	rebuild = true;
	text = null;
	cursor = 0;
	pageSize = 0;
	topLine = 0;
	text = null;
	scroll  = 0;
	scrollWait = 0;
    }

    public final void update() {
	if(screen.redrawCountdown > 0) {
	    // Counted once: only items of type 99 are pages, and this count drives the arrow title and
	    // left/right wrapping.
	    if(itemCount < 0) {
		int n = 0;
		for(int i = 0; i < screen.itemCount; ++i) {
		    if(screen.itemTypes[i][0] == 99) {
			++n;
		    }
		}
		itemCount = n;
	    }

	    // k counts type-99 items only, so it can be matched against selected, while i indexes all
	    // screen items.
	    for(int i = 0, k = 0, id; i < screen.itemCount; ++i) {
		if(screen.itemTypes[i][0] == 99) {
		    if(k == selected) {
			id = Integer.parseInt(screen.itemValues[i][0]);
			
			// resolve choice menu
			if(id == 104 || id == 105) {
			    // Ids 104 and 105 are a pair shown as one page, and the stored menuChoice picks
			    // which one. Moving i by one relies on 105 sitting directly after 104 in the item
			    // list.
			    if(SubwayScramble.gameData.menuChoice == 0) {
				if(id != 104) {
				    id = 104;
				    selected = 0;
				    --i;
				}
			    } else if(id != 105) {
				id = 105;
				selected = 1;
				++i;
			    }
			}
			    
			// With more than one page the title gets arrows; when drawn, each backslash pairs with
			// the character after it.
			if(itemCount > 1) {
			    screen.title = "\\< ";
			    screen.title = screen.title.concat(screen.itemLabels[i][0]);
			    screen.title = screen.title.concat(" \\>");
			} else {
			    screen.title = screen.itemLabels[i][0];
			}
			// Text is reloaded only after the page changes, not on every redraw.
			if(rebuild) {
			    loadText(id);
			    rebuild = false;
			}
			break;
		    }
		    ++k;
		}
	    }
	}

	// repeat the held scroll action after a short delay
	if(scroll != 0) {
	    // The first 6 updates after a key are a delay before repeating starts.
	    if(scrollWait < 6) {
		++scrollWait;
	    } else {
		// Repeats pass keyCode or gameAction as 0, which leaves scrollWait unchanged, so once the
		// delay ends the action repeats on every update.
		switch(scroll) {
		case -2:
		    // page up
		    handleKey('1', 0);
		    break;
		    
		case 2:
		    // page down
		    handleKey('7', 0);
		    break;
		    
		case 1:
		    handleKey(0, Canvas.DOWN);
		    break;
		    
		case -1:
		    handleKey(0, Canvas.UP);
		    break;
		    
		default:
		    scrollWait = 0;
		    scroll = 0;
		}
	    }
	}
    }
	

    public final boolean handleKey(long keyCode, long gameAction) {
	switch((int) gameAction) {
	case Canvas.UP:
	    --cursor;
	    // The cursor is clamped at 0, and topLine follows it upwards.
	    if(cursor < 0) ++cursor;
	    if(cursor < topLine) topLine = cursor;
	    screen.redrawCountdown = 2;
	    scroll = -1;
	    // Only a real key press restarts the repeat delay.
	    if(keyCode != 0) scrollWait = 0;
	    break;

	case Canvas.DOWN:
	    ++cursor;
	    // Stops at the last full page: with 30 lines and pageSize 10 the cursor never passes 20.
	    if(cursor + pageSize - 1 >= lineCount) --cursor;
	    else                                   ++topLine;
	    screen.redrawCountdown = 2;
	    scroll = 1;
	    if(keyCode != 0) scrollWait = 0;
	    break;

	case Canvas.LEFT:
	    System.out.println("key is left");
	    // Left wraps from 0 to itemCount-1. For the choice pair the new index is stored as
	    // menuChoice.
	    selected = (selected == 0 ? itemCount-1 : (selected - 1) % itemCount);
	    int menuId = Integer.parseInt(screen.itemValues[pageItem(selected)][0]);
	    System.out.println("menu id is :" + menuId);
	    if(menuId == 104 || menuId == 105) {
		SubwayScramble.gameData.menuChoice = (byte)selected;
	    }
	    rebuild = true;
	    screen.redrawCountdown = 2;
	    break;

	case Canvas.RIGHT:
	    System.out.println("key is left");
	    selected = (selected + 1) % itemCount;
	    menuId = Integer.parseInt(screen.itemValues[pageItem(selected)][0]);
	    System.out.println("menu id is :" + menuId);
	    if(menuId == 104 || menuId == 105) {
		SubwayScramble.gameData.menuChoice = (byte)selected;
	    }
	    rebuild = true;
	    screen.redrawCountdown = 2;
	    break;

	case Canvas.GAME_A:
	case Canvas.FIRE:
	    // Confirming resets the view and page so the next entry starts at the top, then returns to
	    // the saved menu.
	    cursor = topLine = selected = 0;
	    rebuild = true;
	    screen.redrawCountdown = 2;
	    screen.pushMenu(screen.savedMenuIndex, screen.savedMenuType);
	    return true;
	}

	switch((int) keyCode) {
	case '3': // fall through...
	case '2':
	case '1':
	    // Keys 1 to 3 page up and 7 to 9 page down; both clamp to the text.
	    cursor -= pageSize;
	    if(cursor < 0) cursor = 0;
	    if(cursor < topLine) topLine = cursor;
	    screen.redrawCountdown = 2;
	    scroll = -2;
	    // The repeat in update() calls this with gameAction 0, which keeps the delay from
	    // restarting.
	    if(gameAction != 0) scrollWait = 0;
	    else                return true;
	    break;

	case '9':
	case '8':
	case '7':
	    cursor += pageSize;
	    // Clamped to the last full page: lineCount 30, pageSize 10 and cursor 15 give 25, which
	    // becomes 20, and topLine follows it.
	    if(cursor + pageSize - 1 >= lineCount) topLine = cursor = lineCount - pageSize;
	    else                                   topLine += pageSize;
	    screen.redrawCountdown = 2;
	    scroll = 2;
	    if(gameAction != 0) scrollWait = 0;
	    else                return true;
	    break;
	}

	return true;
    }
    
    /**
     * The index among the screen's items of page n, where only items of type 99 count as pages.
     */
    private int pageItem(int n) {
	int i = -1;
	for(int k = -1; k < n; ) if(screen.itemTypes[++i][0] == 99) ++k;
	return i;
    }

    public final void resetScroll() {
	this.scroll = 0;
	this.scrollWait = 0;
	// Stops any held scroll and forces a redraw.
	this.screen.redrawCountdown = 2;
    }

    /**
     * Draws the text box, the scroll bar and the visible lines of the text.
     */
    public final void paint(Graphics g) {
	int           i, y;
	int           top;
	char[]        text = this.text;
	int           p, line, xOffset = 4;

	// The box starts below gridWidth in scene state 2, else below gridHeight.
	top = ((game.sceneState == 2) ? game.gridWidth : game.gridHeight);

	if(text == null) return;
	
	// scroll to the proper line
	for(line = p = 0; line < topLine; ++line) {
	    while(text[p] != 0 && text[p] != '\r') ++p;
	    // Steps past the '\r'. At the terminator p stays put, so a topLine beyond the text draws
	    // no lines.
	    if(text[p] != 0) ++p;
	}

	g.setClip(0, 0, game.screenSize.width, game.screenSize.height);
	g.setColor(2318772);
	g.fillRect(xOffset, top+4, game.screenSize.width-xOffset*2, game.screenSize.height-top-4-2);
	g.setColor(16777215);
	g.drawRect(xOffset, top+4, game.screenSize.width-xOffset*2, game.screenSize.height-top-4-2);

	// scroll bar
	if(lineCount > pageSize) {
	    g.drawRect(game.screenSize.width-xOffset-6,
		       top+4, 6, game.screenSize.height-top-4-2);
	    // Thumb position: box height 100, lineCount 30, pageSize 10 and cursor 20 give top+4+94,
	    // the bottom of the bar. The guard above keeps the divisor positive.
	    g.fillRect(game.screenSize.width-xOffset-6,
		       (top+4+(cursor * (game.screenSize.height-top-4-2-6))
			/ (lineCount-pageSize)),
		       6, 6);
	}
	
	// default font
	fontType = 1;

	// Font codes carry over from line to line while drawing, so each paint restarts in the default
	// font.
	y = top + 4;
	for(i = 0; ; ++i) {
	    if(p < 0) return;
	    g.setClip(0, 0, game.screenSize.width, game.screenSize.height);
	    p = drawLine(g, text, p, xOffset+3, y);
	    y += game.tertiaryImages.maxHeight;

	    // Draws pageSize+1 lines, or fewer when drawLine returns -1 at the end.
	    if(i >= pageSize) break;
	}
    }

    /**
     * Loads a text resource and converts its markup into drawing codes:
     * %% a single %, %n a return, %- a horizontal line,
     * %O %W %o switch the font, %> right aligns and %c centers the
     * following text, %t a tab of four spaces, any other code ends
     * the current style. Lines are wrapped to the screen width.
     */
    private void loadText(int res) {
	int     p, c, i, len, width, height, style, prevStyle, font, lineMarg;
	byte[]  text;
	
	if(this.text != null) this.text = null;
	
	style = prevStyle = 0;
	text = Resource.loadResource(res);
	len = 0;

	// count the characters needed
	for(p = 0, i = text.length; p < i;) {
	    // First pass sizes the buffer: one slot per %%, %- or %n, two per font code and per closed
	    // alignment, four per %t. i keeps the byte count for the second pass.
	    if(text[p] == '%') {
		switch(text[p+1]) {
		case '%':
		case '-':
		case 'n':
		    ++len;
		    p += 2;
		    continue;

		case '>':
		case 'c':
		    prevStyle = style;
		    style = '>';
		    p += 2;
		    continue;

		case 'O':
		case 'W':
		case 'o':
		    len += 2;
		    prevStyle = style;
		    style = 'W';
		    p += 2;
		    continue;

		case 't':
		    len += 4;
		    p += 2;
		    continue;

		default:
		    if(style == '>')
			len += 2;
		    style = prevStyle;
		    prevStyle = 0;
		    p += 2;
		    continue;
		}
	    }
	    ++p;
	    ++len;
	}

	style = 0;
	prevStyle = 0;
	
	// add extra space for the extra return characters: each forced break below adds two, at
	// most one break per character written, and the two terminators
	this.text = new char[3*len + 2];

	len = 0;

	lineMarg = 0; // used to mark left margin of line
	height = 0;   // number of lines
	font = 0;     // font used to measure the characters

	for(p = 0, width = 0; p < i; ) {
	    // Source newlines are dropped; lines break only at '\r', %n, %- and wrapping.
	    if(text[p] == '\n') {
		++p;
		continue;
	    }

	    if(text[p] == '%') {
		// Codes written: 1 ends a font, 2 to 4 select the o, W and O fonts, 5 a rule, 6 and 7
		// start right and centred text, '\b' ends it, '\r' breaks a line.
		switch(text[p+1]) {
		case '%':
		    this.text[len++] = (char)text[p+1];
		    switch(font) {
		    case 0:
			width += game.secondaryImages.charWidth('%');
			break;
		    case 'O':
		    case 'o':
			width += game.tertiaryImages.charWidth('%');
			break;
		    case 'W':
			width += game.primaryImages.charWidth('%');
			break;
		    }
		    p += 2;
		    break;

		case '-':
		    this.text[len++] = (char)5;
		    // lineMarg marks where the current line starts, so wrapping never looks back past it.
		    lineMarg = len;
		    ++height;
		    width = 0;
		    p += 2;
		    break;

		case '>':
		    prevStyle = style;
		    style = '>';
		    p += 2;
		    this.text[len++] = (char)6;
		    break;

		case 'O':
		    this.text[len++] = (char)4;
		    prevStyle = style;
		    style = 'O';
		    font = 'O';
		    p += 2;
		    break;

		case 'W':
		    this.text[len++] = (char)3;
		    prevStyle = style;
		    style = 'W';
		    font = 'W';
		    p += 2;
		    break;

		case 'c':
		    prevStyle = style;
		    style = 'c';
		    p += 2;
		    this.text[len++] = (char)7;
		    break;

		case 'n':
		    this.text[len++] = '\r';
		    lineMarg = len;
		    ++height;
		    width = 0;
		    p += 2;
		    break;

		case 'o':
		    this.text[len++] = (char)2;
		    prevStyle = style;
		    style = 'o';
		    font = 'o';
		    p += 2;
		    break;

		case 't':
		    this.text[len++] = ' ';
		    this.text[len++] = ' ';
		    this.text[len++] = ' ';
		    this.text[len++] = ' ';

		    switch(font) {
		    case 0:
			width += 4*game.secondaryImages.charWidth(' ');
			break;
		    case 'O':
		    case 'o':
			width += 4*game.tertiaryImages.charWidth(' ');
			break;
		    case 'W':
			width += 4*game.primaryImages.charWidth(' ');
			break;
		    }

		    p += 2;
		    break;

		default:
		    switch(style) {
		    case '>':
		    case 'c':
			this.text[len++] = '\b';
			break;
		    case 'O':
		    case 'W':
		    case 'o':
			this.text[len++] = (char)1;
			font = 0;
			break;
		    }
		    style = prevStyle;
		    prevStyle = 0;
		    p += 2;
		    break;
		}
	    } else {
		if(text[p] == '\r') {
		    ++height;
		    width = 0;
		} else {
		    switch(font) {
		    case 0:
			width += game.secondaryImages.charWidth((char)text[p]);
			break;
		    case 'O':
		    case 'o':
			width += game.tertiaryImages.charWidth((char)text[p]);
			break;
		    case 'W':
			width += game.primaryImages.charWidth((char)text[p]);
			break;
		    }
		}
		this.text[len++] = (char)text[p++];
	    }

	    // wrap the line when it gets too wide
	    if(width >= game.screenSize.width - 20) {
		// Looks back within the current line for a space to turn into the break.
		for(c = len-1;
		    this.text[c] != ' ' && c != lineMarg;
		    --c);
			
		if(this.text[c] == ' ') {
		    this.text[c] = '\r';
		    lineMarg = ++c;
		} else {
		    // No space found: the last two characters move two slots right and are replaced by '-'
		    // and a break. Each such break adds two characters, which the spare must absorb.
		    c = len-2;
		    this.text[len++] = this.text[c];
		    this.text[len++] = this.text[c+1];
		    this.text[c  ] = '-';
		    this.text[c+1] = '\r';
		    lineMarg = c+2;
		}
			
		++height;
		width = 0;
		// Width restarts with the characters carried onto the new line.
		for(c = lineMarg; c != len; ++c) {
		    switch(font) {
		    case 0:
			width += game.secondaryImages.charWidth(this.text[c]);
			break;
		    case 'O':
		    case 'o':
			width += game.tertiaryImages.charWidth(this.text[c]);
			break;
		    case 'W':
			width += game.primaryImages.charWidth(this.text[c]);
			break;
		    }
		}
	    }
	}

	
	// Two terminators; paint and drawLine stop at the first.
	this.text[len++] = '\0';
	this.text[len  ] = '\0';
	
	int h = 0;
	switch (font) {
	case 0:
	    h = game.secondaryImages.maxHeight;
	    break;

	case 'O':
	case 'o':
	    h = game.tertiaryImages.maxHeight;
	    break;
	    
	case 'W':
	    h = game.primaryImages.maxHeight;
	    break;
	}
	
	// Counts line breaks, so a last line without one is not counted.
	this.lineCount = height;
	cursor   = 0;
	// Uses the font in effect at the end of the text and one line less than fits, since paint
	// draws pageSize+1 lines: height 208, gridHeight 40 and line height 12 give 162/12-1 = 12.
	pageSize = ((game.screenSize.height-game.gridHeight-4-2)/h)-1;
	topLine  = 0;
    }

    /**
     * Draws a single line of a text file, returns the start of the next
     * line or -1 at the end of the text.
     */
    private int drawLine(Graphics g, char[] text, int p, int x, int y) {
	int word, align, n;

	word = p;
	align = 0;
	char[] c = new char[3];
	c[1] = 0;
	
	// The byte cast compares only the low 8 bits of each char.
	for(; (byte)text[p] != 0 && (byte)text[p] != '\r'; ++p) {
	    switch((byte)text[p]) {

	    case 1:
		fontType = 1;
		break;
	    case 2:
		fontType = 2;
		break;
	    case 3:
		fontType = 3;
		break;
	    case 4:
		fontType = 4;
		break;
	    case 5:
		switch(fontType) {
		case 4:
		case 2:
		    // Rules are orange under fonts 2 and 4, white otherwise.
		    g.setColor(255, 160, 0);
		    break;
		default:
		    g.setColor(255, 255, 255);
		}
		
		g.drawLine(4, y+4, game.screenSize.width-4-6, y+4);
		break;
	    case 6:
		// start of right aligned text
		word = p;
		align = 6;
		break;
	    case 7:
		// start of centered text
		word = p;
		align = 7;
		break;
	    case 8:
		if(align == 0) break;
		// The closing code is cleared while the aligned run is drawn and restored afterwards, so
		// the buffer is unchanged for the next paint.
		text[p] = '\0';
		if(align == 6) {
		    switch(fontType) {
		    case 1:
			game.secondaryImages.drawString(g, game.screenSize.width-13, y,
							new String(text, word, p-word), 12);
			break;
		    case 2:
			game.quaternaryImages.drawString(g, game.screenSize.width-13, y,
							 new String(text, word, p-word), 12);
			break;
		    case 3:
			game.primaryImages.drawString(g, game.screenSize.width-13, y,
						      new String(text, word, p-word), 12);
			break;
		    case 4:
			game.tertiaryImages.drawString(g, game.screenSize.width-13, y,
						       new String(text, word, p-word), 12);
			break;
		    }
		} else {
		    switch(fontType) {
		    case 1:
			game.secondaryImages.drawString(g, (game.screenSize.width-13)/2,
							y, new String(text, word, p-word), 10);
			break;
		    case 2:
			game.quaternaryImages.drawString(g, (game.screenSize.width-13)/2,
							 y, new String(text, word, p-word), 10);
			break;
		    case 3:
			game.primaryImages.drawString(g, (game.screenSize.width-13)/2,
						      y, new String(text, word, p-word), 10);
			break;
		    case 4:
			game.tertiaryImages.drawString(g, (game.screenSize.width-13)/2,
						       y, new String(text, word, p-word), 10);
			break;
		    }
		}
		text[p] = '\b';
		align = 0;
		break;
	    default:
		if(align == 0) {
		    n = 1;
		    c[0] = text[p];
		    // a backslash draws together with the following character
		    if(c[0]=='\\' && text[p+1]!='\\') {
			c[1] = text[++p];
			c[2] = 0;
			n = 2;
		    }

		    switch(fontType) {
		    // Fonts 1 and 2 share secondaryImages here, unlike aligned text.
		    case 1:
		    case 2:
			game.secondaryImages.drawString(g, x, y, new String(c, 0, n), 9);
			x += game.secondaryImages.charWidth(c[0]);
			break;
		    case 3:
			game.primaryImages.drawString(g, x, y, new String(c, 0, n), 9);
			x += game.primaryImages.charWidth(c[0]);
			break;
		    case 4:
			game.tertiaryImages.drawString(g, x, y, new String(c, 0, n), 9);
			x += game.tertiaryImages.charWidth(c[0]);
			break;
		    }
		}
		break;
	    }
	}

	// Returns the index after the '\r', or -1 at the terminator.
	return (text[p] != '\0') ? ++p : -1;
    }
    
    public SubwayScramble game;
	
    public MenuScreen screen; // parent of this text widget
    
    public char[] text; // the text data
	
    public int lineCount, // the number of lines in the text data
	topLine, // the top line to display
	cursor, // the scroll position
	pageSize,
	scrollWait,
	scroll,
	selected,
	itemCount,
	fontType;

    public boolean rebuild;
}
