/*
 * Drives the one shared running sketch end to end: each test loads a scene with Sketch.play or
 * playTo, acts through the shared key array, config fields, the window's drop target or a joypad
 * FIFO, then polls game state with Sketch.until on the sketch's own thread. Tests reset what they
 * need, mostly by replacing the node stack, and the joypad test puts player 1 back on the keyboard
 * in a finally block.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** One test a job of JOBS.md, each through a scene script, the keys or the window, as played. */
public class JobsTest {
	/**
	 * Linear scan by id that returns the first match, or null when no sprite has that id; the
	 * tests rely on null to wait for a sprite to appear or to go.
	 */
	static GGJ15.Sprite sprite(GGJ15.Node n, String id) {
		for (GGJ15.Sprite s : n.sprites)
			if (s.id.equals(id))
				return s;
		return null;
	}

	/**
	 * Casts without a check, so a sprite whose resource is not an animation throws
	 * ClassCastException here.
	 */
	static GGJ15.Animation anim(GGJ15.Sprite s) {
		return ((GGJ15.ResourceGFXAnim) s.res).anim;
	}

	@Test
	public void startReadsConfigAndShowsSplash() throws Exception {
		Sketch g = Sketch.running();
		// Samples one value from the config, input, players, font and resources, so setup must
		// have loaded each of them before the first node was shown.
		assertEquals(800, g.width);
		assertEquals(600, g.height);
		assertTrue(g.first instanceof GGJ15.Node_Splash);
		assertNotNull(g.input);
		assertEquals("KEYBOARD", g.players[1].deviceName);
		assertEquals(6, g.font.get("Space").width);
		assertEquals(5, ((GGJ15.ResourceGFXAnim) g.resources.resources.get("playerFront")).anim.frames.size());
		// log.txt is read from the working directory, and both markers must be in it.
		String log = new String(Files.readAllBytes(new File("log.txt").toPath()));
		assertTrue(log, log.contains("Audio!") && log.contains("players!"));
	}

	@Test
	public void playKeyFadesFromSplashIntoTestScene() throws Exception {
		Sketch g = Sketch.running();
		Sketch.on(() -> {
			// The splash is rebuilt first, since an earlier test may have left another node on
			// top.
			g.nodeStack.replace(g.buildNode("SPLASH"));
			return null;
		});
		long t0 = System.currentTimeMillis();
		Sketch.holding("8", () -> g.nodeStack.current instanceof GGJ15.Node_Scene);
		// At least 900 ms must pass between holding key 8 and seeing the scene, so the splash
		// fades rather than switching at once.
		assertTrue(System.currentTimeMillis() - t0 >= 900);
		assertEquals("test.scene", ((GGJ15.Node_Scene) g.nodeStack.current).currentScene);
	}

	@Test
	public void dialogTakesCharacterColourAndScriptWaits() throws Exception {
		Sketch g = Sketch.running();
		long t0 = System.currentTimeMillis();
		GGJ15.Node_Scene s = Sketch.play("dialog.scene");
		// Two labels appear for the first dialog lines; later only one remains, and then the error
		// count must rise.
		Sketch.until(() -> s.labels.size() == 2, 5);
		GGJ15.Label halt = s.labels.get(0);
		assertEquals("Halt ", halt.text);
		// Colour, font size and y come from the dialog setup, not the text; the second label has
		// another colour.
		assertEquals(g.color(0, 255, 0), halt.col);
		assertEquals(4.0f, halt.fontSize, 0);
		assertEquals(300, halt.y);
		assertEquals(g.color(255, 0, 255), s.labels.get(1).col);
		Sketch.until(() -> s.labels.size() == 1, 3);
		Sketch.until(() -> g.errorLines > 0, 5);
		// At least one second must pass, so the script waited instead of running all its lines in
		// one frame.
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
	}

	@Test
	public void spritesShowMoveAndGoAndCameraFollowsJuanCarlos() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.play("sprites.scene");
		Sketch.until(() -> sprite(s, "juanCarlos.png") != null, 5);
		assertEquals(50, sprite(s, "tree.png").x);
		GGJ15.Sprite juan = sprite(s, "juanCarlos.png");
		// The camera must follow this sprite, and the sprite must scale with depth.
		assertSame(juan, s.following);
		assertTrue(juan.depthScale);
		Sketch.until(() -> juan.moving, 5);
		// assertSame holds because the walking sprite takes the playerRight animation from the
		// resource table itself.
		assertSame(g.resources.getGFXAnim("playerRight"), juan.res);
		Sketch.until(() -> juan.x == 1300 && !juan.moving, 5);
		// The camera stops at the 1600 px background's right edge, so x 1300 shows at 500.
		Sketch.until(() -> g.get(510, 400) == g.color(0xf0, 0xc0, 0x20), 2);
		// Last, the script removes the tree sprite.
		Sketch.until(() -> sprite(s, "tree.png") == null, 5);
	}

	@Test
	public void animatedSpritesPlayMoveAndGo() throws Exception {
		GGJ15.Node_Scene s = Sketch.play("anim.scene");
		Sketch.until(() -> s.hasSprite("bird.anim"), 5);
		GGJ15.Sprite bird = sprite(s, "bird.anim");
		GGJ15.Animation fish = anim(sprite(s, "fish.animLoop"));
		// bird plays once and ends; fish loops, so its frame index goes to 1, back to 0, and it
		// never ends.
		Sketch.until(() -> anim(bird).hasEnded(), 3);
		Sketch.until(() -> fish.frameIdx == 1, 2);
		Sketch.until(() -> fish.frameIdx == 0, 2);
		assertFalse(fish.hasEnded());
		Sketch.until(() -> bird.x == 300, 5);
		// When bird reaches x 300, exactly two sprites remain before the script removes bird.
		assertEquals(2, s.sprites.size());
		Sketch.until(() -> !s.hasSprite("bird.anim"), 5);
	}

	@Test
	public void backgroundSoundAndLoopingMusic() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.play("sound.scene");
		Sketch.until(() -> "theme.mp3".equals(g.musicPlayingID), 5);
		// The background and the preloaded door effect are checked once theme.mp3 is current.
		assertEquals("forest.png", s.background.id);
		assertNotNull(g.resources.sfxs.get("door.mp3"));
		assertTrue(g.resources.musics.get("theme.mp3").isLooping());
		// The script then switches to other.mp3, which must also be playing and looping.
		Sketch.until(() -> "other.mp3".equals(g.musicPlayingID), 5);
		// The stopped track's pause is not checked: on the stand-in sound card, which takes
		// samples at once, Minim's reader wraps a loop so often that it can undo a pause.
		assertTrue(g.resources.musics.get("other.mp3").isPlaying());
		assertTrue(g.resources.musics.get("other.mp3").isLooping());
	}

	@Test
	public void flagsSteerActions() throws Exception {
		long t0 = System.currentTimeMillis();
		GGJ15.Node_Scene s = Sketch.play("flags.scene");
		Sketch.until(() -> s.scriptPos == 8, 5);
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		// The flags steer the result: the win background, the tree's y of 20, and the flag list in
		// order, door then Lamp.
		assertEquals("P1wins.png", s.background.id);
		assertEquals(20, sprite(s, "tree.png").y);
		assertEquals(Arrays.asList("door", "Lamp"), s.scriptFlags);
	}

	@Test
	public void sameDecisionRunsThatOption() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.playTo("decision.scene", GGJ15.Node_Decision.class);
		// Keys 2 and 9 are held together until the decision closes; only flag one was set, so a
		// shared choice runs that option.
		Sketch.holding("29", () -> g.nodeStack.current == s);
		assertEquals(Arrays.asList("one"), s.scriptFlags);
	}

	@Test
	public void higherBetWinsTokensAndRunsItsOption() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.playTo("bet.scene", GGJ15.Node_Betting.class);
		Sketch.on(() -> g.players[0].tokens = g.players[1].tokens = 10);
		Sketch.press('1');
		Sketch.press('1');
		Sketch.until(() -> g.nodeStack.current == s, 5);
		// From 10 tokens each, player 0 ends with 8 and player 1 with 13, and the first option
		// runs.
		assertEquals(8, g.players[0].tokens);
		assertEquals(13, g.players[1].tokens);
		assertEquals(Arrays.asList("first"), s.scriptFlags);
	}

	@Test
	public void tokensShowButOnTheWinScreens() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.play("sound.scene");
		// Player 1's reaper, and the white glyphs of its token count.
		Sketch.until(() -> g.get(100, 10) == g.color(0x20, 0x40, 0xc0) && g.brightness(g.get(216, 45)) > 240, 5);
		Sketch.on(() -> {
			s.setBackground("P1wins.png");
			return null;
		});
		// On a win background both sampled pixels must be black, so the token display is hidden
		// there.
		Sketch.until(() -> g.get(100, 10) == g.color(0) && g.brightness(g.get(216, 45)) == 0, 5);
	}

	@Test
	public void sceneAndSplashReplaceTheWholeStack() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.play("flags.scene");
		Sketch.on(() -> {
			// An extra node is pushed so the stack holds two; running a scene or SPLASH must leave
			// exactly one node.
			g.nodeStack.push(g.new Node());
			s.runAction("dialog.scene");
			return null;
		});
		assertEquals(1, g.nodeStack.stack.size());
		assertEquals("dialog.scene", ((GGJ15.Node_Scene) g.nodeStack.current).currentScene);
		Sketch.on(() -> {
			s.runAction("SPLASH");
			return null;
		});
		assertEquals(1, g.nodeStack.stack.size());
		assertTrue(g.nodeStack.current instanceof GGJ15.Node_Splash);
	}

	@Test
	public void droppedSceneFileReplacesTheStack() throws Exception {
		Sketch g = Sketch.running();
		Sketch.play("flags.scene");
		// Two files from outside the data folder are dropped; dialog.scene, the first, becomes the
		// current scene.
		List<File> files = Arrays.asList(new File("/elsewhere/dialog.scene"), new File("/elsewhere/bet.scene"));
		DropTarget dt = g.getDropTarget();
		// The event subclass supplies the file list itself so no real drag is needed; acceptDrop
		// and dropComplete do nothing, since there is no drag source to answer.
		dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(DataFlavor.javaFileListFlavor);
			}

			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor f) {
						return f.equals(DataFlavor.javaFileListFlavor);
					}

					public Object getTransferData(DataFlavor f) {
						return files;
					}
				};
			}

			public void acceptDrop(int action) {
			}

			public void dropComplete(boolean success) {
			}
		});
		Sketch.until(() -> ((GGJ15.Node_Scene) g.nodeStack.current).currentScene.equals("dialog.scene"), 5);
		assertEquals(1, g.nodeStack.stack.size());
	}

	/**
	 * Writes one 8-byte joystick event with the value at byte 4, type 1 (a button) at byte 6 and
	 * the button number at byte 7; flush hands it to the reader thread at once.
	 */
	static void button(FileOutputStream pad, int number, int value) throws Exception {
		pad.write(new byte[] { 0, 0, 0, 0, (byte) value, 0, 1, (byte) number });
		pad.flush();
	}

	@Test
	public void joypadPlayerDecidesAndBets() throws Exception {
		Sketch g = Sketch.running();
		File dir = Files.createTempDirectory("pads").toFile();
		File fifo = new File(dir, "js9-testpad");
		// mkfifo needs a Unix system; the name starts with js so that the device scan lists it.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		System.setProperty("procontroll.devices", dir.getPath());
		Sketch.on(() -> {
			g.globalConfig.fields.put("players_input_1", "TestPad");
			// Config keys carry the device name in upper case; buttons 4, 0, 1 and 2 map to bet
			// and the three decide inputs.
			g.globalConfig.fields.put("input_bet_JS9-TESTPAD", "4");
			g.globalConfig.fields.put("input_decideX_JS9-TESTPAD", "0");
			g.globalConfig.fields.put("input_decideA_JS9-TESTPAD", "1");
			g.globalConfig.fields.put("input_decideB_JS9-TESTPAD", "2");
			g.initInput();
			return null;
		});
		// Opening the FIFO for writing blocks until the reader thread opens it, so the device is
		// live before any button is written.
		try (FileOutputStream pad = new FileOutputStream(fifo)) {
			assertSame(g.controll.getDevice(0), g.players[1].altDevice);
			GGJ15.Node_Scene s = Sketch.playTo("decision.scene", GGJ15.Node_Decision.class);
			button(pad, 1, 1);
			Sketch.until(() -> g.nodeStack.current == s, 5);
			button(pad, 1, 0);
			assertEquals(Arrays.asList("one"), s.scriptFlags);
			GGJ15.Node_Scene b = Sketch.playTo("bet.scene", GGJ15.Node_Betting.class);
			// Each press must be seen released before the next, since alreadyBetPressed stops a
			// held button from raising the bet again; two presses take the bet to 2, then 3.
			for (int bet = 2; bet <= 3; bet++) {
				button(pad, 4, 1);
				int expected = bet;
				Sketch.until(() -> g.players[1].bet == expected, 2);
				button(pad, 4, 0);
				Sketch.until(() -> !g.players[1].alreadyBetPressed, 2);
			}
			Sketch.until(() -> g.nodeStack.current == b, 5);
			assertEquals(Arrays.asList("second"), b.scriptFlags);
		} finally {
			Sketch.on(() -> {
				g.globalConfig.fields.put("players_input_1", "keyboard");
				g.initInput();
				return null;
			});
		}
	}
}
