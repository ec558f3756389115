/*
 * Runs the title screen as a scene driven by state, which picks both the draw method that paint
 * calls and the handler that receives a key. The states cover a splash, the main menu, a two-slot
 * load menu, two paged books and a sound toggle. prepare builds the books, texts and timers and
 * must run before start, update or paint; advanceStep then loads the menu image, while
 * paintTransition draws a progress bar. update animates the splash, drives blinking in the load
 * menu and restarts the background MIDI after a random wait. Choosing a menu entry or loading a
 * save replaces this scene through the canvas, and loadSave rebuilds the game from a slot record
 * and its photo store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Scene {
    private GameScreen2 canvas;
    /**
     * Both books share one pageIndex, which is reset to 1 whenever either book is opened.
     */
    private Book helpBook;
    private Book aboutBook;
	private int pageIndex;
    private long tick;
    private Timer splashTimer;
    private Timer musicTimer;
    /**
     * Holds one of the STATE_ constants below. prepare sets it to STATE_MAIN_MENU.
     */
    private int state;
    private String hintText;
    private boolean flashToggle;
    private Image[] images;
    private String[] imagePaths;
    /**
     * The current frame of the splash strip, from 0 to 2. After frame 2 has shown for one timer
     * period, the splash gives way to the main menu.
     */
    private int splashStep;
    private static final int STATE_SOUND_SETTING      = 5;
    private static final int STATE_BOOK_RIGHT        = 4;
    private static final int STATE_BOOK_LEFT = 3;
    private static final int STATE_START_MENU       = 2;
    private static final int STATE_MAIN_MENU           = 1;
    private static final int STATE_SPLASH     = 0;
    private int menuIndex;
    /**
     * Maps menuIndex to a 13-pixel band of the menu strip. For example, entry 1 maps to 5, so the
     * strip is drawn 65 pixels higher and that band shows through the clip window.
     */
    private static final int[] selectionMap = {0, 5, 4, 1, 2, 3};
    /**
     * The chosen save slot, 0 or 1. It selects record optionIndex+1 and the photo store
     * "photo"+optionIndex.
     */
    private int optionIndex;
    /**
     * Is 0 while a slot is being chosen. While the load prompt is up, it is 1 on the yes choice
     * and 2 on no.
     */
    private int subIndex;
    /**
     * Static, so it keeps its value across new instances of this scene. handleSoundKey flips it,
     * and onShow, update and the sound confirm key read it.
     */
    public static boolean soundOn = true;
    
    public GameScreen() {
        canvas = GameScreen2.getInstance();
        flashToggle = false;
        menuIndex = 0;
        subIndex = 0;
    }

    public final void prepare() {
        try {
            // Pages are 30 pixels narrower and 50 pixels shorter than the canvas and use the small
            // font, the same font that paint sets before drawing them.
            helpBook = new Book(GameResources.getText(1),
                                canvas.width - 30,
                                canvas.height - 50,
                                GameScreen2.smallFont);

            aboutBook = new Book(GameResources.getText(2),
                                    canvas.width - 30,
                                    canvas.height - 50,
                                    GameScreen2.smallFont);

            // On an IOException, any book or text not yet read stays null, but the timers and
            // image array below are still set up.
            hintText = GameResources.getText(13);
        } catch (IOException e) {
            canvas.reportError(e, getClass().getName());
        }
        
        splashTimer = new Timer(400L);
        // Starts with a zero duration. update replaces it with a random duration each time it runs
        // out.
        musicTimer = new Timer(0L);
        
        // Has only entry 0, which drawMainMenu draws as the full-screen menu backdrop.
        imagePaths = new String[] {
            "/splash.png"
        };
        
        images = new Image[imagePaths.length];
        state = STATE_MAIN_MENU;
    }

    public final void start() {
        splashTimer.restart();
    }

    /**
     * The number of loading steps that advanceStep handles, one per entry of imagePaths.
     */
    public final int getLength() {
        return images.length;
    }

    /**
     * Loads image idx. Returns false when idx is past the end, or when the load fails, in which
     * case the error is first reported to the canvas.
     */
    public final boolean advanceStep(int idx) {
        if (idx < images.length) {
            try {
                images[idx] = GameResources.loadImage(imagePaths[idx]);
                return true;
            } catch (IOException e) {
                canvas.reportError(e, getClass().getName());
                return false;
            }
        } else {
            return false;
        }
    }

    public final void update() {    
        // The splash advances only when its 400 ms timer runs out, so each of frames 0, 1 and 2
        // shows for one period before the main menu appears.
        if ((state == STATE_SPLASH) && (splashTimer.remaining() == 0)) {
            splashTimer.restart();
            if (splashStep < 2) {
                splashStep++;
            } else {
                state = STATE_MAIN_MENU;
            }
        } else if (state == STATE_START_MENU) {
            // tick counts updates only while the load menu is open. drawStartMenu tests tick % 4 <
            // 2, so a selected entry is white for two updates and red for the next two.
            tick++;
        }
        
        if (musicTimer.remaining() == 0) {
            // Picks a new random wait from GameUtil.randomInRange(0, 150000), on the same scale as
            // the other timers, then starts the MIDI if sound is on. Exceptions from start are
            // printed and otherwise ignored.
            musicTimer.duration = GameUtil.randomInRange(0, 150000);
            musicTimer.restart();

            try {
                if (soundOn) {
                    GameResources.midiMain.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void drawSplash(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        GameResources.drawBackground(g);

        // Two copies of the current frame meet at the screen center: this one is right-anchored
        // with transform argument 1, and the next is left-anchored with 0.
        GameScreen2.drawRegion(g, GameResources.images[3],
                          splashStep * GameResources.frameWidth, 0,
                          GameResources.frameWidth,
                          GameResources.frameHeight, 1,
                          canvas.centerX, canvas.centerY, Graphics.VCENTER | Graphics.RIGHT);

        GameScreen2.drawRegion(g, GameResources.images[3],
                          splashStep * GameResources.frameWidth, 0,
                          GameResources.frameWidth,
                          GameResources.frameHeight, 0,
                          canvas.centerX, canvas.centerY, Graphics.VCENTER | Graphics.LEFT);
    }
    
    private void drawMainMenu(Graphics g) {
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        // flashToggle flips on every paint, so flip alternates between 0 and 1 and the two arrows
        // move one pixel outward on every other frame.
        int flip = 0;
        if (flashToggle) {
            flip = 1;
            flashToggle = false;
        } else {
            flip = 0;
            flashToggle = true;
        }

        // Clip windows cut small pieces out of images[3]. The left arrow shows columns 0 to 10;
        // the right one, drawn at 149 with its clip at 160, shows columns 11 to 21.
        g.setClip(80 - flip, 272, 11, 10);
        g.drawImage(GameResources.images[3], 80 - flip, 272,
                    Graphics.TOP | Graphics.LEFT);

        g.setClip(160 + flip, 272, 11, 10);
        g.drawImage(GameResources.images[3], 149 + flip, 272,
                    Graphics.TOP | Graphics.LEFT);

        // A 49 by 13 window at y 270 shows the one band of the strip that selectionMap picks for
        // the highlighted entry.
        g.setClip(100, 270, 49, 13);
        g.drawImage(GameResources.images[0], 100,
                    270 - selectionMap[menuIndex] * 13,
                    Graphics.TOP | Graphics.LEFT);
    }

    private void drawStartMenu(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        GameResources.drawBackground(g);

        g.setColor(0xFFFFFF);
        g.drawString(GameResources.backText, canvas.width - 10,
                     canvas.height - 10,
                     Graphics.RIGHT | Graphics.BASELINE);

        // The slot under optionIndex blinks, and the other slot stays red.
        if ((optionIndex == 0) && ((tick % 4L) < 2L)) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF0000);
        }

        // String concatenation appends the slot number, giving slotLabel followed by 1.
        g.drawString(GameResources.slotLabel + 1, 30, canvas.centerY - 50,
                     Graphics.TOP | Graphics.LEFT);

        g.drawString(GameResources.timeSlot1, canvas.centerX, canvas.centerY - 50,
                     Graphics.TOP | Graphics.LEFT);

        if ((optionIndex == 1) && ((tick % 4L) < 2L)) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF0000);
        }

        g.drawString(GameResources.slotLabel + 2, 30, canvas.centerY,
                     Graphics.TOP | Graphics.LEFT);

        g.drawString(GameResources.timeSlot2, canvas.centerX, canvas.centerY,
                     Graphics.TOP | Graphics.LEFT);

        // The yes/no prompt and hintText appear only after a slot that has a save is confirmed.
        if (subIndex != 0) {
            if ((subIndex == 1) && ((tick % 4L) < 2L)) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }

            g.drawString(GameResources.yesText, canvas.width - 30,
                         canvas.height - 50,
                         Graphics.RIGHT | Graphics.BASELINE);

            if ((subIndex == 2) && ((tick % 4L) < 2L)) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }

            g.drawString(GameResources.noText, canvas.width - 10,
                         canvas.height - 50,
                         Graphics.RIGHT | Graphics.BASELINE);

            g.setColor(0xFF0000);
            g.drawString(hintText, 30, canvas.height - 50,
                         Graphics.LEFT | Graphics.BASELINE);
        }
    }

    private void drawBookLeft(Graphics g, Book book) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(0xFFFFFF);

        // Lines start at x 12 and are centered on the screen's vertical middle. pageIndex must lie
        // between 1 and the book's pageCount, which handleBookKey enforces.
        GameResources.drawLines(g, book.getPage(pageIndex), 12, canvas.centerY,
                           Graphics.LEFT | Graphics.VCENTER);

        g.drawString(GameResources.backText, canvas.width - 10, canvas.height - 10,
                     Graphics.RIGHT | Graphics.BASELINE);
    }

    private void drawBookCenter(Graphics g, Book book) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(0xFFFFFF);

        // Works like drawBookLeft, except that each line is centered horizontally.
        GameResources.drawLines(g, book.getPage(pageIndex), canvas.centerX,
                           canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);

        g.drawString(GameResources.backText, canvas.width - 10, canvas.height - 10,
                     Graphics.RIGHT | Graphics.BASELINE);
    }

    private void drawSoundSetting(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        
        g.setColor(255,255,255);
		
		// Both branches draw the same soft-key labels; only the status text differs.
		if(soundOn){
			g.drawString("游戏声音：开", canvas.centerX - 55,
					canvas.centerY, Graphics.TOP | Graphics.LEFT);
			g.drawString("确定", 1,
					canvas.height - 20, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", canvas.width - 35,
					canvas.height - 20, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("游戏声音：关", canvas.centerX - 55,
					canvas.centerY, Graphics.TOP | Graphics.LEFT);
			g.drawString("确定", 1,
					canvas.height - 20, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", canvas.width - 35,
					canvas.height - 20, Graphics.TOP | Graphics.LEFT);
		}
    }

    public final void paintTransition(Graphics g, int loaded, int total) {
        g.setFont(GameScreen2.smallFont);

        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(0xeeeeee);
        g.fillRect(canvas.centerX - 50, canvas.centerY + 5, 100, 6);
        g.setColor(0xa3b8cc);
        g.drawString(GameResources.title, canvas.centerX - 50, canvas.centerY - 5,
                     Graphics.BOTTOM | Graphics.LEFT);

        // The fill is 98 pixels times loaded/total, multiplied first so that 1 of 3 gives 32
        // pixels instead of 0. total must not be 0.
        g.fillRect(canvas.centerX - 49, canvas.centerY + 6, 98 * loaded / total, 4);
    }

    public final void paint(Graphics g) {
        g.setFont(GameScreen2.smallFont);

        // STATE_BOOK_LEFT shows helpBook and STATE_BOOK_RIGHT shows aboutBook, each with its own
        // layout.
        switch (state) {
            case STATE_SPLASH:
                drawSplash(g);
                break; 
            case STATE_MAIN_MENU:
                drawMainMenu(g);
                break; 
            case STATE_START_MENU:
                drawStartMenu(g);
                break;
            case STATE_BOOK_LEFT:
                drawBookLeft(g, helpBook);
                break;
            case STATE_BOOK_RIGHT:
                drawBookCenter(g, aboutBook);
                break;
            case STATE_SOUND_SETTING:
            	drawSoundSetting(g);
            	break;
        }
    }
    
    // Actions are the bit codes returned by the canvas's own getGameAction
    public final void onKeyPressed(int key) {
        // Keys are ignored during the splash, which ends only when its timer runs out.
        if (state == STATE_SPLASH) {
            return;
        }

        int action = canvas.getGameAction(key);

        switch (state) {
            case STATE_MAIN_MENU:
                handleMainKey(action);
                break; 
            case STATE_START_MENU:
                handleConfirmKey(action);
                break; 
            case STATE_BOOK_LEFT:
                handleBookKey(action);
                break;
            case STATE_BOOK_RIGHT:
                handleBookKey(action);
                break;
            case STATE_SOUND_SETTING:
            	handleSoundKey(action);
            	break;
        }
    }

    private void handleMainKey(int action) {
        // Left steps back and right steps on, wrapping over six entries. Adding 5 modulo 6 steps
        // back from 0 to 5 without going negative.
        if (action == GameScreen2.KEY_LEFT) {
            menuIndex = (menuIndex + 5) % 6;
            return;
        }
        if (action == GameScreen2.KEY_RIGHT) {
            menuIndex = (menuIndex + 1) % 6;
            return;
        }
        
        // FIRE and the left soft key both confirm the highlighted entry.
        if ((action == GameScreen2.KEY_FIRE) || (GameResources.isActionKey(action, true))) {
            switch (menuIndex) {
                case 0:
					try {
						// Entries that leave this scene stop and rewind the music, so it starts
						// from the beginning when it next plays.
						GameResources.midiMain.stop();
						GameResources.midiMain.setMediaTime(0);
					} catch (MediaException e) {
						e.printStackTrace();
					}
					// A new game clears MapScene.active and the first three entries of both spirit
					// hit arrays before the game screen is built, then deletes the photo store.
					MapScene.active = false;
					int i = 0;
					while (i < 3) {
						TombGameScreen.spiritPhotoHits[i] = 0;
						TombGameScreen.savedSpiritHits[i] = 0;
						++i;
					}
					canvas.setScene(new TombGameScreen());
					TombGameScreen.deletePhotoStore();
                    break;
                    
                case 1:
                    state = STATE_START_MENU;
                    break;
                    
                case 2:
                    state = STATE_SOUND_SETTING;
                    break;
                    
                case 3:
                    // Both books open at page 1, the first page number that Book accepts.
                    pageIndex = 1;
                    state = STATE_BOOK_LEFT;
                    break;
                    
                case 4:
                    pageIndex = 1;
                    state = STATE_BOOK_RIGHT;
                    break;
                    
                case 5:
                    try {
						GameResources.midiMain.stop();
						GameResources.midiMain.setMediaTime(0);
					} catch (MediaException me) {
						me.printStackTrace();
					}
					canvas.setScene(new IntroScene());
					break;
            }
            return;
        }
    }

    private void handleConfirmKey(int action) {
        if (subIndex == 0) {
            // Up and down choose the slot. Confirm moves on only if the chosen slot has a save,
            // meaning its time is not the "--:--:--" placeholder.
            if (action == GameScreen2.KEY_UP) {
                optionIndex = 0;
                return;
            }

            if (action == GameScreen2.KEY_DOWN) {
                optionIndex = 1;
                return;
            }

            if (((action == GameScreen2.KEY_FIRE)
                 || (GameResources.isActionKey(action, true))) &&
                    (((optionIndex == 0)
                      && (!GameResources.timeSlot1.equals("--:--:--")))
                     || ((optionIndex == 1)
                         && (!GameResources.timeSlot2.equals("--:--:--"))))) {
                subIndex = 1;
                return;
            }
        } else {
            if (action == GameScreen2.KEY_LEFT) {
                subIndex = 1;
                return;
            }

            if (action == GameScreen2.KEY_RIGHT) {
                subIndex = 2;
                return;
            }

            if ((action == GameScreen2.KEY_FIRE)
                    || (GameResources.isActionKey(action, true))) {
                // Yes loads the chosen slot, which switches scenes; no just closes the prompt.
                if (subIndex == 1) {
                    loadSave();
                }
                subIndex = 0;

                return;
            }

        }

        // The back key reaches here from either sub-mode. It resets both selections and then
        // returns to the main menu.
        if (GameResources.isActionKey(action, false)) {
            optionIndex = 0;
            subIndex = 0;
            state = STATE_MAIN_MENU;
        }
    }

    private void handleBookKey(int action) {
        if (action == GameScreen2.KEY_UP) {
            // Keeps pageIndex between 1 and the open book's pageCount, so getPage is never asked
            // for a page past the end.
            if (pageIndex > 1) {
                pageIndex--;
            }
        } else if (action == GameScreen2.KEY_DOWN) {
    		switch (state) {
    			case STATE_BOOK_LEFT:
    				if (pageIndex < helpBook.pageCount) {
    					pageIndex++;
    				}
    				break;
    			case STATE_BOOK_RIGHT:
    				if (pageIndex < aboutBook.pageCount) {
    					pageIndex++;
    				}
    				break;
    		}
        } else if (GameResources.isActionKey(action, false)) {
            state = STATE_MAIN_MENU;
        }
    }

    private void handleSoundKey(int action) {
    	// Left and right both just flip the setting. It takes effect on the music only when
    	// confirmed.
    	if (action == GameScreen2.KEY_LEFT) {
			if(soundOn) {
				soundOn = false;
			} else {
				soundOn = true;
			}
		} else if (action == GameScreen2.KEY_RIGHT) {
			if(soundOn) {
				soundOn = false;
			} else {
				soundOn = true;
			}
		} else if((action == GameScreen2.KEY_FIRE) || (action == GameScreen2.KEY_5) || (action == GameScreen2.KEY_LEFT_SOFT)) {
			if(soundOn) {
				try {
					GameResources.midiMain.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					GameResources.midiMain.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (GameResources.isActionKey(action, false)) {
			state = STATE_MAIN_MENU;
		}
    }
    
	/**
	 * loadSave fills this with map-specific bytes. For map 1 only the first byte is written, so
	 * the other three keep their earlier values.
	 */
	public static byte[] saveBytes = new byte[4];
	/**
	 * Set to true once a save record has been read and its store closed, before the game scene is
	 * created.
	 */
	public static boolean saveLoaded = false;

	// 读档
	private void loadSave() {
		DataInputStream saveData = null;
		try {
			int i;
			RecordStore readRS = RecordStore.openRecordStore("ghostess", true);
			// Reads the record in this order: a long elapsed time; ints for map, direction, x and
			// y; three counted lists, first of int triples for MessageIds and then two of ints; a
			// boolean; the map-specific bytes; another boolean; and an int for Bonus.points[0].
			// Each list is an int count followed by that many entries.
			saveData = new DataInputStream(new ByteArrayInputStream(readRS.getRecord(this.optionIndex + 1)));
			long elapsed = saveData.readLong();
			int mapId = saveData.readInt();
			int direction = saveData.readInt();
			int posX = saveData.readInt();
			int posY = saveData.readInt();
			i = 0;
			int len = saveData.readInt();
			Vector mapEntries = new Vector();
			while (i < len) {
				mapEntries.addElement(new MessageIds(saveData.readInt(), saveData.readInt(), saveData.readInt()));
				++i;
			}
			i = 0;
			len = saveData.readInt();
			Vector ownedItems = new Vector();
			while (i < len) {
				ownedItems.addElement(new Integer(saveData.readInt()));
				++i;
			}
			i = 0;
			len = saveData.readInt();
			Vector spiritItems = new Vector();
			while (i < len) {
				spiritItems.addElement(new Integer(saveData.readInt()));
				++i;
			}
			boolean flashPending = saveData.readBoolean();
			// Maps 0 and 2 store four extra bytes and map 1 stores one. Other maps
			// store none, so the reads that follow depend on this match.
			switch (mapId) {
			case 0:
				for (int i0 = 0; i0 < 4; ++i0) {
					saveBytes[i0] = saveData.readByte();
				}
				break;
			case 1:
				saveBytes[0] = saveData.readByte();
				break;
			case 2:
				for (int i0 = 0; i0 < 4; ++i0) {
					saveBytes[i0] = saveData.readByte();
				}
				break;
			}
			TombGameScreen.toggleFlag = saveData.readBoolean();
			Bonus.points[0] = saveData.readInt();
			readRS.closeRecordStore();
			saveLoaded = true;
			try {
				GameResources.midiMain.stop();
				GameResources.midiMain.setMediaTime(0);
			} catch (MediaException me) {
				me.printStackTrace();
			}
			RecordStore rs = null;
			// The shared "photo" store is removed if it has records. Errors here are ignored, so
			// the slot copy still runs.
			try {
				rs = RecordStore.openRecordStore("photo", true);
				if (rs.getNumRecords() > 0) {
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("photo");
				} else { rs.closeRecordStore(); }
			} catch (Exception e) {}
			// Copies the slot's own photo store into the "photo" store record by record, keeping
			// their order.
			rs = RecordStore.openRecordStore("photo" + this.optionIndex, true);
			if (rs.getNumRecords() >= 0) {
				byte[][] bs = new byte[rs.getNumRecords()][];
				i = 0;
				while (i < rs.getNumRecords()) {
					// Record IDs are assumed to run from 1 to n with no gaps, in the order
					// addRecord assigned them.
					bs[i] = rs.getRecord(i + 1);
					++i;
				}
				rs.closeRecordStore();
				rs = RecordStore.openRecordStore("photo", true);
				i = 0;
				while (i < bs.length) {
					rs.addRecord(bs[i], 0, bs[i].length);
					++i;
				}
			}
			rs.closeRecordStore();
			// The new game screen receives the parsed position, lists, elapsed time and flag; the
			// static fields set above carry the rest of the save.
			canvas.setScene(new TombGameScreen(mapId, direction, posX, posY, mapEntries, elapsed, ownedItems, spiritItems, flashPending));
		} catch (RecordStoreException rse) {
			// Errors are reported under the "ResourceFactory" tag, and the scene stays on the load
			// menu.
			canvas.reportError(rse, "ResourceFactory");
		} catch (IOException e) {
			canvas.reportError(e, "ResourceFactory");
		} finally {
			try {
				// saveData is still null when the record store open or the record read failed.
				if (saveData != null) {
					saveData.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void onShow() {
		// Music resumes when the scene is shown only if sound is on, while onHide stops it
		// regardless.
		if(soundOn) {
			try {
				GameResources.midiMain.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    public final void onHide() {
		try {
			GameResources.midiMain.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
