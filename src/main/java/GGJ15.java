/*
 * Runs a two-player, script-driven scene game as a Processing sketch, with Minim for sound,
 * ControllIO for joypads and SDrop for file drops. Each frame, draw() polls player input, then
 * updates only the top node of a NodeStack and draws every node from the bottom up. Node_Scene
 * steps through a text script that shows sprites, dialog labels, music and flags, and it can push
 * a Node_Decision or Node_Betting on top. That node pops itself and hands the winning option's
 * action back to the scene below. Config, the shared ResourceManager cache and the global Player
 * array are read by all nodes, so setup() must build the config before the window size, the audio,
 * the input and the first node.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PImage;

import procontroll.ControllDevice;
import procontroll.ControllIO;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

/**
 * The sketch class owns every piece of shared state (config, node stack, players, key tables,
 * resource cache), and every inner class reaches it directly instead of being handed references.
 */
public class GGJ15 extends PApplet {
	// ===== HEADER ===== //
	SDrop drop;
	/**
	 * Built first in setup(), because the window size, the input devices, the players and the
	 * betting and decision timers all read keys from it.
	 */
	Config globalConfig;
	NodeStack nodeStack;
	/**
	 * Glyph images keyed by the one-character string they draw, with the space glyph stored under
	 * "Space"; Label looks glyphs up here.
	 */
	HashMap<String,PImage> font;
	Minim minim;
	AudioInput input;
	
	// ===== METHODS ===== //

	public void setup() {
		
		// Setup config
		log("Init");
		// Reads config.ini from the sketch data; the window size on the next lines depends on it
		// being loaded.
		globalConfig = new Config();
		log("Config loaded? "+globalConfig);
		// Keys are section-prefixed, so "video_width" comes from a "width" entry under a "[video]"
		// section of config.ini.
		size(globalConfig.getInt("video_width"), globalConfig.getInt("video_height"));
		drop = new SDrop(this);
		
		// Audio
		log("Audio?");
		// Must run before any playSFX or playMusic, since the resource manager loads audio through
		// the Minim instance created here.
		initAudio();
		log("Audio!");
		
		// Input
		log("Input?");
		// Creates the players, which the first draw() needs, because draw() calls updateInput()
		// before anything else.
		initInput();
		log("Input!");
		
		// Font
		font = resources.getFont("font_spritesheet");

		// Read the anims
		Animation _front = new Animation();
		Animation _right = new Animation();
		Animation _left = new Animation();
		Animation _back = new Animation();

		// Frame counts are fixed here: the front walk has five images, the back walk four and the
		// side walks three, loaded by index from the frames folder.
		for (int i = 0; i < 5; i++)
			_front.addFrame(loadImage("frames/" + "front_" + i + ".png"));

		for (int i = 0; i < 4; i++)
			_back.addFrame(loadImage("frames/" + "back_" + i + ".png"));

		// Both side animations load the same right-facing images, so the two differ only in the
		// flip flag set next.
		for (int i = 0; i < 3; i++) {
			_right.addFrame(loadImage("frames/" + "right_" + i + ".png"));
			_left.addFrame(loadImage("frames/" + "right_" + i + ".png"));
		}
		// The flip flag mirrors the drawn frames horizontally at the same screen position.
		_right.flip = true;

		// And do the legwork
		resources.resources.put("juanCarlos.png", new ResourceGFXImg(
				"idle.png", "frames"));
		// The four walk animations are stored under fixed keys that Sprite.moveTo looks up when
		// the camera-followed sprite changes direction.
		resources.resources.put("playerFront", new ResourceGFXAnim(
				"playerFront", _front));
		resources.resources.put("playerBack", new ResourceGFXAnim("playerBack",
				_back));
		resources.resources.put("playerRight", new ResourceGFXAnim(
				"playerRight", _right));
		resources.resources.put("playerLeft", new ResourceGFXAnim(
				"playerLeft", _left));

		// A splash node is the only node at start; it replaces itself with the first scene once a
		// player presses a button.
		nodeStack = new NodeStack();
		nodeStack.push(new Node_Splash());
	}

	/**
	 * Input is polled before updating, so the key and button state of this frame already affects
	 * this frame's node logic.
	 */
	public void draw() {
		
		updateInput();

		noSmooth();

		// Errors are cleared at the start of each frame, so a message from error() stays on screen
		// only for the frame in which it was raised.
		clearErrors();
		// Only the top node updates, so a scene under a decision or bet node stops stepping its
		// script until that node pops itself.
		nodeStack.current.update();
		// Every stacked node is drawn bottom to top, so an overlay node is painted over the scene
		// beneath it.
		nodeStack.draw();
		showErrors();
	}

	public void dropEvent(DropEvent evt) {
		// Only the first line of the drop event text is used, and only its last path segment is
		// kept, so the dropped file is loaded by name from the scenes folder.
		String[] t = split(evt.toString(),"\n");
		// Replacing clears the whole stack, so any open decision or bet is dropped along with the
		// old scene.
		nodeStack.replace( new Node_Scene(extractFilename(t[0])) );
	}

	// #########################################################################
	class Animation {
		/**
		 * Frames play in order, each shown for frameDelay milliseconds; when looping is off the
		 * last frame is held and an optional chained animation can take over.
		 */
		ArrayList<PImage> frames;
		int frameIdx;
		float frameDelay, lastFrameTime;
		boolean loops, playing, loadNextFrame, flip, ended;
		Animation nextAnimation;

		/**
		 * Calls reset() first to set the timing and play state, then sets the default one-second
		 * frame delay.
		 */
		Animation() {
			reset();
			frames = new ArrayList<PImage>();
			loops = true;
			flip = false;
			setFrameDelay(1.0f);
		}

		/**
		 * Restarts at frame 0 and turns looping back on, which is why Sprite.moveTo calls this
		 * before a walk and draw() clears loops when the walk ends.
		 */
		public void reset() {
			frameIdx = 0;
			loops = true;
			ended = false;
			playing = true;
			nextAnimation = null;
			loadNextFrame = false;
			lastFrameTime = millis();
		}

		public void addFrame(PImage theFrame) {
			frames.add(theFrame);
		}

		public void setFrames(ArrayList<PImage> f) {
			frames = f;
			frameIdx = 0;
		}

		/**
		 * Takes seconds and stores milliseconds; for example 0.3 becomes 300 ms per frame.
		 */
		public void setFrameDelay(float d) {
			frameDelay = d * 1000.0f;
		}

		public boolean hasEnded() {
			return ended;
		}

		/**
		 * Past the last frame a looping animation wraps to frame 0, while a non-looping one is
		 * marked ended so draw() keeps showing its last frame.
		 */
		public void advanceFrame() {
			frameIdx += 1;
			if (frameIdx >= frames.size()) {
				if (loops) {
					frameIdx = 0;
				} else {
					ended = true;
					// A chained animation's frames, delay and flags are copied in, and its own
					// successor becomes the next one, so a chain plays through one link at a time.
					if (nextAnimation != null) {
						setFrames(nextAnimation.frames);
						frameDelay = nextAnimation.frameDelay;
						loops = nextAnimation.loops;
						flip = nextAnimation.flip;
						ended = false;
						playing = nextAnimation.playing;
						// and recursively :-D
						nextAnimation = nextAnimation.nextAnimation;
					}
				}
			}
		}

		/**
		 * Drawing also drives the timing, so an animation that is not drawn does not advance.
		 */
		public void draw(float x, float y) {
			if (frames.size() == 0)
				return;
			PImage currentFrame;
			// An ended animation holds its last frame instead of the current index.
			if (ended)
				currentFrame = frames.get(frames.size() - 1);
			else
				currentFrame = frames.get(frameIdx);
			if (currentFrame != null) {
				if (flip) {
					pushMatrix();
					scale(-1, 1);
					// Under scale(-1,1) the image is placed at -x-width so it lands on the same
					// screen span; for x 100 and width 32 it is drawn at -132 and appears from 100
					// to 132.
					image(currentFrame, -x - currentFrame.width, y);
					popMatrix();
				} else {
					image(currentFrame, x, y);
				}
			}
			// loadNextFrame lets a paused animation advance once; it is cleared right away so it
			// covers only one step.
			if (playing || loadNextFrame) {
				loadNextFrame = false;
				float t = millis();
				// The frame advances once the delay has passed since the last change; a late frame
				// does not catch up on skipped frames.
				if (lastFrameTime + frameDelay <= t) {
					advanceFrame();
					lastFrameTime = t;
				}
			}
		}
	}

	// #########################################################################
	//
	// Audio
	// 
	// #########################################################################
	

	public void initAudio() {
		// Opens the default line input along with the Minim instance; stop() closes both.
		minim = new Minim(this);
		input = minim.getLineIn();
	}

	/**
	 * The sample is loaded from the sfx folder on first use and cached, and trigger() lets
	 * overlapping plays of the same sample sound together.
	 */
	public void playSFX(String id) {
		AudioSample sfx = resources.getSFX(id);
		sfx.trigger();
	}
	
	public void stopSound(String id) {
		AudioSample sfx = resources.getSFX(id);
		sfx.stop();
	}

	/**
	 * Holds the id of the track that playMusic last started, so stopMusic knows which cached
	 * player to pause; null means nothing is playing.
	 */
	String musicPlayingID = null;
	ControllIO controll;

	/**
	 * The track loops, whether newly loaded or paused by stopMusic; play() would play it once.
	 */
	public void playMusic(String id) {
		musicPlayingID = id;
		AudioPlayer mus = resources.getMusic(id);
		mus.loop();
		println("Playing " + id);
	}

	/**
	 * Pausing and then rewinding leaves the cached player at its start, so the next playMusic for
	 * the same id plays from the beginning.
	 */
	public void stopMusic() {
		if (musicPlayingID == null)
			return;
		println("Stopping " + musicPlayingID);
		AudioPlayer mus = resources.getMusic(musicPlayingID);
		mus.pause();
		mus.rewind();
		musicPlayingID = null;
	}

	public void stopAllSounds() {
		resources.stopAllSounds();
	}

	/**
	 * Called when the sketch shuts down; sounds are stopped and the audio input and Minim closed
	 * before the base class stops.
	 */
	public void stop() {
		resources.stopAllSounds();
		input.close();
		minim.stop();
		super.stop();
	}

	/**
	 * Parses config.ini into a flat map; an entry inside a "[section]" gets the key section_name,
	 * and all getters read from that map.
	 */
	class Config {
		HashMap<String, String> fields;

		/**
		 * When config.ini can't be loaded the constructor returns early and leaves fields null.
		 */
		Config() {
			String[] lines = loadStrings("config.ini");
			if (lines == null)
				return;
			fields = new HashMap<String, String>();
			String currentSection = "";
			String line;
			String[] words;
			String param;
			for (int i = 0; i < lines.length; ++i) {
				line = lines[i].trim();
				// Lines shorter than two characters are skipped, which also protects the
				// two-character comment check below.
				if (line.length() < 2)
					continue;
				if (line.charAt(0) == '[') {
					// A section line drops its first and last characters, so "[video]" sets the
					// section to "video".
					currentSection = line.substring(1, line.length() - 1);
				} else if (line.charAt(0) == '/' && line.charAt(1) == '/') {
					// Comment line
				} else {
					// The first word is the key and the other words are rejoined with single
					// spaces as the value; "title: A B" gives value "A B" for the key "title".
					words = line.split(" ");
					if (words.length >= 2) {
						param = "";
						for (int j = 1; j < words.length; ++j)
							param += words[j] + (j == words.length - 1 ? "" : " ");
						// The key is the first word minus its last character, so "width:" becomes
						// "width", or "video_width" inside a [video] section.
						if (currentSection.equals(""))
							fields.put(
									words[0].substring(0, words[0].length() - 1),
									param);
						else
							fields.put(currentSection
									+ "_"
									+ words[0].substring(0, words[0].length() - 1),
									param);
					}
				}
			}
		}

		/**
		 * The check ignores case, so only the text "true" in any casing counts as true.
		 */
		public boolean getBool(String k) {
			return fields.get(k).toLowerCase().equals("true");
		}

		public int getInt(String k) {
			return parseInt(fields.get(k));
		}

		public float getFloat(String k) {
			return parseFloat(fields.get(k));
		}

		public String getString(String k) {
			return fields.get(k);
		}

		public String toString() {
			String ret = "<Config>";
			for (String k : fields.keySet())
				ret += "\n" + k + ": " + fields.get(k);
			ret += "\n</Config";
			return ret;
		}
	}

	/**
	 * Indexed directly by key and keyCode values; the size covers every char value up to 65535, so
	 * any typed character fits.
	 */
	boolean[] keyCodes = new boolean[70000];
	boolean[] keys = new boolean[70000];

	/**
	 * Key state is kept as flags instead of events, so Player.doInput can poll it once per frame
	 * and clear a flag to use up a press.
	 */
	public void keyPressed() {
		keyCodes[keyCode] = true;
		keys[key] = true;
	}

	public void keyReleased() {
		keyCodes[keyCode] = false;
		keys[key] = false;
	}

	/**
	 * Always two players; betting and decisions compare players[0] with players[1].
	 */
	Player[] players = new Player[2];

	/**
	 * The joypad library is only started when at least one player is not set to keyboard, and any
	 * exception leaves controll null, which makes every Player fall back to the keyboard.
	 */
	public void initInput() {
		log("A");
		try {
			log("B");
			if( !globalConfig.getString("players_input_0").toLowerCase().equals("keyboard") || 
			!globalConfig.getString("players_input_1").toLowerCase().equals("keyboard") ) {
				controll = ControllIO.getInstance(this);
			}
			log("C");
		} catch (Exception e) {
			log("D");
		}
		// Device names are only logged here, to help choose the substring a player entry in the
		// config should match.
		if( controll != null ) {
			log("E"); 
			for (int i = 0; i < controll .getNumberOfDevices(); i++) {
				String s = controll.getDevice(i).getName().toLowerCase();
				log(i + ") " + s);
			}
		}
		log("players?");
		for (int i = 0; i < players.length; i++)
			players[i] = new Player(i);
		log("players!");
	}

	/**
	 * Runs once per frame from draw(), before the node update.
	 */
	public void updateInput() {
		for (Player p : players)
			p.doInput();
	}

	/**
	 * Draws a string as a row of font glyph images with a one-pixel black outline; a label
	 * attached to a node is dropped by Node.update once millis() passes its time to die.
	 */
	class Label {
		Node parentScene;
		float timeToDie, lifespan;
		String text;
		int x, y;
		ArrayList<PImage> chars;
		float fontSize;
		int col;

		/**
		 * lifespan is in milliseconds; labels built and drawn in the same frame pass 0 and are
		 * never added to a node.
		 */
		Label(Node parentScene, String text, int x, int y, float lifespan) {
			this.parentScene = parentScene;
			this.lifespan = lifespan;
			timeToDie = millis() + lifespan;
			this.x = x;
			this.y = y;
			chars = new ArrayList<PImage>();
			fontSize = 1.0f;
			col = color(255);
			setText(text);
		}

		public int getWidth() {
			int w = 0;
			for (PImage img : chars)
				w += img.width;
			// Sums the unscaled glyph widths and then scales; five glyphs 6 pixels wide at font
			// size 18 (scale 3) give 90.
			return parseInt(w * fontSize);
		}

		/**
		 * Uses the first glyph's height, so the text must be non-empty.
		 */
		public int getHeight() {
			return parseInt(chars.get(0).height * fontSize);
		}

		/**
		 * Rebuilds the glyph list from scratch; a character with no glyph puts null in the list,
		 * which draw() skips.
		 */
		public void setText(String text) {
			this.text = text;
			chars.clear();
			int i;
			char c;
			for (i = 0; i < this.text.length(); ++i) {
				c = this.text.charAt(i);
				if( c == ' ' )
					chars.add( font.get("Space") );
				else
					chars.add(font.get("" + c));
			}
		}

		/**
		 * A leading space is ignored, so appended text never starts with a blank.
		 */
		public void addChar(char c) {
			if(c==' ' && this.text.length()==0) return;
			this.text += c;
			if( c == ' ' )
				chars.add( font.get("Space") );
			else
				chars.add(font.get("" + c));
		}

		/**
		 * Sizes are given relative to a 6-pixel glyph: 24 becomes a scale of 4 and 12 a scale of
		 * 2.
		 */
		public void setFontSize(float f) {
			fontSize = f / 6.0f;
		}

		/**
		 * The black copies are drawn one pixel left, right, up and down first, and the colored
		 * pass is drawn on top, so a dark outline shows around each glyph.
		 */
		public void draw() {
			// Draw stroke
			tint(color(0));
			int cursorX = 0;
			for (PImage img : chars) {
				if(img==null) continue;
				// cursorX advances by the scaled glyph width, so the glyphs sit edge to edge at
				// any font size.
				image(img,x+cursorX-1,y,img.width*fontSize,img.height*fontSize);
				image(img,x+cursorX+1,y,img.width*fontSize,img.height*fontSize);
				image(img,x+cursorX,y-1,img.width*fontSize,img.height*fontSize);
				image(img,x+cursorX,y+1,img.width*fontSize,img.height*fontSize);
				cursorX += img.width * fontSize;
			}
			noTint();
			
			// Now the color
			tint(col);
			cursorX = 0;
			for (PImage img : chars) {
				if(img==null) continue;
				image(img,x+cursorX,y,img.width*fontSize,img.height*fontSize);
				cursorX += img.width * fontSize;
			}
			noTint();
		}
	}

	/**
	 * Holds the nodes; the last one is current, and it is the only one that updates.
	 */
	class NodeStack {
		ArrayList<Node> stack;
		Node current;

		NodeStack() {
			stack = new ArrayList<Node>();
			current = null;
		}

		public void push(Node n) {
			stack.add(n);
			current = n;
		}

		/**
		 * Removes the top node and makes the one below current, so a node below must exist.
		 */
		public void pop() {
			stack.remove(stack.size() - 1);
			current = stack.get(stack.size() - 1);
		}

		/**
		 * Empties the stack before pushing, leaving the new node alone as current.
		 */
		public void replace(Node n) {
			stack.clear();
			push(n);
		}

		/**
		 * Bottom-up order paints overlays last.
		 */
		public void draw() {
			for (Node n : stack)
				n.draw();
		}
	}

	/**
	 * Maps a script action name to a node; only "SPLASH" (in any case) is known, and anything else
	 * returns null so Node_Scene tries its other action forms.
	 */
	public Node buildNode(String s) {
		if (s.toUpperCase().equals("SPLASH"))
			return new Node_Splash();
		return null;
	}

	/**
	 * A screen layer with an optional background, sprites, timed labels and an optional sprite
	 * that the camera follows horizontally.
	 */
	class Node {
		ResourceGFX background;
		Sprite following;
		ArrayList<Sprite> sprites;
		ArrayList<Label> labels;

		Node() {
			sprites = new ArrayList<Sprite>();
			labels = new ArrayList<Label>();
		}

		public void addSprite(Sprite s) {
			sprites.add(s);
		}

		/**
		 * Matches sprites by their exact id string, such as a file name with its extension.
		 */
		public boolean hasSprite(String id) {
			for (Sprite s : sprites) {
				println( ""+s.id );
				if (s.id.equals(id))
					return true;
			}
			return false;
		}

		/**
		 * Returns the travel time in seconds, which the scene uses to hold its script until the
		 * move ends, or 0 when no sprite has the id.
		 */
		public float moveSprite(String id, int x, int y) {
			Sprite sprite = null;
			for (Sprite s : sprites) {
				if (s.id.equals(id)) {
					sprite = s;
					break;
				}
			}
			if (sprite == null)
				return 0.0f;
			sprite.moveTo(x, y);
			return sprite.totalTime;
		}

		public void removeSprite(String id) {
			Sprite toRemove = null;
			for (Sprite s : sprites) {
				if (s.id.equals(id)) {
					toRemove = s;
					break;
				}
			}
			if (toRemove == null)
				return;
			sprites.remove(toRemove);
		}

		public void addLabel(Label l) {
			labels.add(l);
		}

		public void setBackground(String id) {
			background = resources.getGFXImg(id, "backgrounds");
		}

		/**
		 * Collects expired labels first and removes them after the loop, since removing inside the
		 * for-each loop would break the iteration.
		 */
		public void update() {
			float t = millis();
			ArrayList<Label> toRemove = new ArrayList<Label>();
			for (Label l : labels)
				if (l.timeToDie <= t)
					toRemove.add(l);
			labels.removeAll(toRemove);
		}

		/**
		 * The camera shift applies only to the background and sprites; labels and scores are drawn
		 * afterward in screen space.
		 */
		public void draw() {
			if (following != null) {
				// Centers the followed sprite and clamps to the background edges; with width 800,
				// sprite x 600, sprite width 64 and a 1600-wide background, cameraX is
				// 600+32-400=232.
				float cameraX = constrain( following.x + following.res.width*0.5f - width*0.5f,   0,  background.width-width  );
				pushMatrix();
				translate( -cameraX, 0 );
			}
			if (background != null)
				background.draw(0, 0);
			for (Sprite s : sprites)
				s.draw();
			if (following != null) {
				popMatrix();
			}
			// Labels sit outside the camera transform, so dialog stays fixed on screen while the
			// view scrolls.
			for (Label l : labels)
				l.draw();
			
			// ===== Scores, hidden on the win screens
			if( background==null ) return;
			// The score overlay is hidden on the two win backgrounds and drawn on every other node
			// that has a background.
			if( background.id.equals("P1wins.png") ) {}
			else if( background.id.equals("P2wins.png") ) {}
			else {
				ResourceGFX soul1 = resources.getGFXImg("p1Reaper.png","sprites");
				soul1.draw(width*0.15f - soul1.width*0.5f, 0);
				ResourceGFX soul2 = resources.getGFXImg("p2Reaper.png","sprites");
				soul2.draw(width*0.85f - soul2.width*0.5f, 0);
				ResourceGFX token1 = resources.getGFXImg("p1Token.png","sprites");
				token1.draw(width*0.25f - token1.width*0.5f, token1.height*0.25f);
				ResourceGFX token2 = resources.getGFXImg("p2Token.png","sprites");
				token2.draw(width*0.75f - token2.width*0.5f, token2.height*0.25f);
				// The count label is anchored at the token's lower-right corner (left edge +
				// width, top + height) and then centered there on the next lines.
				Label lt1 = new Label(this,"x"+players[0].tokens,parseInt(width*0.25f - token1.width*0.5f + token1.width),parseInt(token1.height*0.25f + token1.height),0);
				lt1.setFontSize(18.0f);
				lt1.x -= lt1.getWidth()*0.5f;
				lt1.y -= lt1.getHeight()*0.5f;
				lt1.draw();
				Label lt2 = new Label(this,"x"+players[1].tokens,parseInt(width*0.75f - token2.width*0.5f + token2.width),parseInt(token2.height*0.25f + token2.height),0);
				lt2.setFontSize(18.0f);
				lt2.x -= lt2.getWidth()*0.5f;
				lt2.y -= lt2.getHeight()*0.5f;
				lt2.draw();
			}
		}
	}

	// ########################################################################
	final int BETS_ARE_OPEN = 0;
	final int BETS_RESULT = 1;

	/**
	 * Shared between Player.bet/unbet, which set it, and Node_Betting.draw, which runs the flash
	 * and clears it.
	 */
	boolean betFlash = false;

	/**
	 * Both players raise or lower a bet while a timer runs, the bets are shown for a while, and
	 * then the higher bet decides which of the two options runs in the scene below.
	 */
	class Node_Betting extends Node {
		int state;
		float endOfBets;
		float endOfResults;
		float betTime;
		ArrayList<Option> options;
		float betFlashT;

		Node_Betting(ArrayList<Option> options) {
			super();
			this.options = options;
			reset();
		}

		/**
		 * Restarts the open phase; also used after a tie, so tied bets simply reopen the betting
		 * with bets back at 1.
		 */
		public void reset() {
			state = BETS_ARE_OPEN;
			// The config value is in seconds and is stored in milliseconds.
			betTime = globalConfig.getInt("tweaking_betting_time") * 1000.0f;
			endOfBets = millis() + betTime;
			for (Player p : players)
				p.openBets();
			betFlashT = 0.0f;
			betFlash = false;
		}

		public void update() {
			super.update();
			switch (state) {
			case BETS_ARE_OPEN:
				// Closing the bets stops the players from changing them during the result phase.
				if (endOfBets <= millis()) {
					state = BETS_RESULT;
					endOfResults = millis() + globalConfig.getInt("tweaking_betting_results_time") * 1000.0f;
					for (Player p : players)
						p.closeBets();
				}
				break;
			case BETS_RESULT:
				if (endOfResults <= millis()) {
					// Somebody wins somebody loses
					if (players[0].bet == players[1].bet)
						reset();
					else {
						// The higher bet wins; an equal bet never reaches this point.
						Player winner = (players[0].bet>players[1].bet) ? players[0] : players[1];
						Player loser = (players[0].bet>players[1].bet) ? players[1] : players[0];
						// Each player pays their bet, the winner also gains the loser's bet, and
						// bets of 1 or 2 earn +4 or +3. With 10 tokens each and bets 3 and 2, the
						// winner ends with 10-3+2=9 and the loser with 10-2+3=11.
						winner.tokens -= winner.bet;
						loser.tokens -= loser.bet;
						winner.tokens += loser.bet;
						for (Player p : players) 
							if(p.bet==1) p.tokens += 4;
							else if (p.bet==2) p.tokens += 3;
						// The bet node is popped first so that current is the scene, which must be
						// a Node_Scene for the cast.
						nodeStack.pop();
						// Option 0 belongs to player 0 and option 1 to player 1, matching the
						// order Node_Decision builds the list in.
						if( winner==players[0] ) {
							((Node_Scene)nodeStack.current).runAction( options.get(0).action );
						} else {
							((Node_Scene)nodeStack.current).runAction( options.get(1).action );
						}
					}
				}
				break;
			}
		}

		public void draw() {
			// The tutorial image is drawn in both phases, aligned to the bottom-left corner.
			ResourceGFX betTut = resources.getGFXImg("betTutorial.png","sprites");
			betTut.draw(0,height-betTut.height);
			switch (state) {
			case BETS_ARE_OPEN:
				if( betFlash ) {
					// The flash level grows by 10% plus 0.01 each frame, starting slowly and
					// speeding up, and resets once it passes 1.
					betFlashT += betFlashT*0.1f + 0.01f;
					if(betFlashT>1.0f) {
						betFlashT = 0.0f;
						betFlash = false;
					}
				}
				// Draw the bet box
				fill(255.0f*betFlashT,96.0f);
				rect( width*0.5f-width*0.2f, height*0.5f-height*0.2f, width*0.4f, height*0.4f );
				rect( width*0.5f-width*0.175f, height*0.5f-height*0.175f, width*0.35f, height*0.35f );
				// t is the fraction of betting time left, from 1 down to 0; the arc shrinks with
				// it.
				float t = (endOfBets - millis()) / betTime;
				noStroke(); {
					// Draw the timer
					pushMatrix();
					translate( width*0.5f, height*0.5f );
					rotate( -HALF_PI );
					fill(0); {
						ellipse( 0, 0, height*0.05f, height*0.05f );
					}
					// The timer color goes from green at t=1 through (127.5,127.5,0) at t=0.5 to
					// red at t=0.
					fill( 255.0f*(1.0f-t), 255.0f*t, 0.0f );
					arc( 0, 0, height*0.05f, height*0.05f, 0, TWO_PI*t, PIE );
					popMatrix();
					// Draw the instructions
					pushStyle();
					imageMode( CENTER );
					// A: bet +1
					pushMatrix();
					translate( width*0.5f, height*0.5f+64 );
					// Scaling by -0.5 on both axes halves the button image and turns it by 180
					// degrees around the translated point.
					scale( -0.5f, -0.5f );
					resources.getGFXImg("xboxControllerButtonA.tga", "xboxButtons").draw( 0,0 );
					popMatrix();
					// B: bet -1
					pushMatrix();
					translate( width*0.5f+64, height*0.5f );
					scale( -0.5f, -0.5f );
					resources.getGFXImg("xboxControllerButtonB.tga", "xboxButtons").draw( 0,0 );
					popMatrix();
					pushMatrix();
					translate( width*0.5f-64, height*0.5f );
					scale( -0.5f, -0.5f );
					resources.getGFXImg("xboxControllerButtonX.tga", "xboxButtons").draw( 0,0 );
					popMatrix();
					pushMatrix();
					translate( width*0.5f, height*0.5f-64 );
					scale( -0.5f, -0.5f ); 
					resources.getGFXImg("xboxControllerButtonY.tga", "xboxButtons").draw( 0,0 );
					popMatrix();
					popStyle();
					// Labels built here have lifespan 0 and are drawn right away, never stored in
					// a node.
					Label lA = new Label( this, "Bet +1", parseInt( width*0.5f+32 ), parseInt( height*0.5f+64-8 ), 0 );
					lA.setFontSize(24.0f);
					lA.draw();
					Label lB = new Label( this, "Bet -1", parseInt( width*0.5f+64+32 ), parseInt( height*0.5f-8 ), 0 );
					lB.setFontSize(24.0f);
					lB.draw();
				}
				break;
			case BETS_RESULT:
				// Draw both bets and the winner
				fill(0,96.0f);
				rect( width*0.5f-width*0.3f, height*0.5f-height*0.3f, width*0.6f, height*0.6f );
				rect( width*0.5f-width*0.275f, height*0.5f-height*0.275f, width*0.55f, height*0.55f );
				int padding = 32;
				int previousY = parseInt( height*0.5f-height*0.275f + padding );
				Label p1 = new Label( this, "Reaper 1: "+players[0].bet, parseInt( width*0.5f-width*0.275f + padding ), previousY, 0 );
				p1.setFontSize(24.0f);
				p1.col = color(0,0,255);
				p1.draw();
				Label p2 = new Label( this, "Reaper 2: "+players[1].bet, parseInt( width*0.5f+width*0.275f - padding ), previousY, 0 );
				p2.setFontSize(24.0f);
				// Player 2's line is right-aligned by moving it left by its own width.
				p2.x -= p2.getWidth();
				p2.col = color(255,0,0);
				p2.draw();
				// Contest result
				pushStyle(); {
					textAlign(CENTER,CENTER);
					int rX = parseInt( width*0.5f );
					int rY = parseInt( height*0.5f );
					// The banner repeats the rule used in update(): equal bets tie, otherwise the
					// higher bet wins.
					if( players[0].bet == players[1].bet ) {
						Label rl = new Label( this, "It's a tie!", rX, rY, 0 );
						rl.setFontSize(64.0f);
						rl.x -= rl.getWidth()/2;
						rl.y -= rl.getHeight()/2;
						rl.col = color(0,255,0);
						rl.draw();
					} else if( players[0].bet > players[1].bet ) {
						Label rl = new Label( this, "Reaper 1 wins!", rX, rY, 0 );
						rl.setFontSize(64.0f);
						rl.x -= rl.getWidth()/2;
						rl.y -= rl.getHeight()/2;
						rl.col = color(0,0,255); // Player 1 color
						rl.draw();
					} else {
						Label rl = new Label( this, "Reaper 2 wins!", rX, rY, 0 );
						rl.setFontSize(64.0f);
						rl.x -= rl.getWidth()/2;
						rl.y -= rl.getHeight()/2;
						rl.col = color(255,0,0); // Player 2 color
						rl.draw();
					}
				}
				popStyle();
				break;
			}
		}
	}

	// ########################################################################
	class Option {
		String action, caption;

		Option(String action, String caption) {
			this.action = action;
			this.caption = caption;
		}
	}

	// ########################################################################
	final int DECISIONS_ARE_OPEN = 0;
	final int DECISIONS_RESULT = 1;

	/**
	 * Shared between Node_Decision.draw and the decision flash; nothing in the shown code sets it
	 * to true.
	 */
	boolean decisionFlash = false;

	/**
	 * Both players pick one of three options before a timer runs out; agreement or a single pick
	 * runs that option, and two different picks go to a bet between them.
	 */
	class Node_Decision extends Node {
		int state;
		float endOfDecision;
		float endOfResults;
		float decisionTime;
		ArrayList<Option> options;
		float decisionFlashT;

		Node_Decision(ArrayList<Option> options) {
			super();
			this.options = options;
			reset();
		}

		/**
		 * Every decision starts as -1, meaning no pick, so a player who presses nothing counts as
		 * not deciding.
		 */
		public void reset() {
			state = DECISIONS_ARE_OPEN;
			decisionTime = globalConfig.getInt("tweaking_decision_time") * 1000.0f;
			endOfDecision = millis() + decisionTime;
			for (Player p : players)
				p.openDecisions();
			decisionFlashT = 0.0f;
			decisionFlash = false;
		}

		public void update() {
			super.update();
			switch( state ) {
			// The results delay reuses the betting results time from the config.
			case DECISIONS_ARE_OPEN:
				if (endOfDecision <= millis()) {
					state = DECISIONS_RESULT;
					endOfResults = millis() + globalConfig.getInt("tweaking_betting_results_time") * 1000.0f;
					for (Player p : players)
						p.closeDecisions();
				}
				break;
			case DECISIONS_RESULT:
				if (endOfResults <= millis()) {
					// Picks are 0, 1 or 2 for the X, A and B options, or -1 for none.
					int da = players[0].decision;
					int db = players[1].decision;
					// Equal picks run that option, but if both are -1 the decision reopens with a
					// fresh timer.
					if( da == db ) {
						// same chosen, rerun it if valid, or reset (no decision)
						if( da==-1 ) reset();
						else {
							nodeStack.pop();
							((Node_Scene)nodeStack.current).runAction( options.get(da).action );
						}
						break;
					}
					// When only one player picked, that option runs without a bet.
					if( da==-1 ) {
						nodeStack.pop();
						((Node_Scene)nodeStack.current).runAction( options.get(db).action );
					} else if( db==-1 ) {
						nodeStack.pop();
						((Node_Scene)nodeStack.current).runAction( options.get(da).action );
					} else {
						// Two different picks go to a bet node listing player 0's option first, so
						// Node_Betting's winner maps back to their own choice.
						nodeStack.pop();
						ArrayList<Option> betRun = new ArrayList<Option>();
						betRun.add(options.get(da));
						betRun.add(options.get(db));
						nodeStack.push(new Node_Betting( betRun ));
					}
				}
				break;
			}
		}

		public void draw() {
			// Both phases read options 0 to 2, so a decision block must supply at least three
			// options.
			switch( state ) {
			case DECISIONS_ARE_OPEN:
				if( decisionFlash ) {
					decisionFlashT += decisionFlashT*0.1f + 0.01f;
					if(decisionFlashT>1.0f) {
						decisionFlashT = 0.0f;
						decisionFlash = false;
					}
				}
				// Draw the decision box
				fill(255.0f*decisionFlashT,96.0f);
				float recX = width*0.5f-width*0.2f;
				float recY = height*0.5f-height*0.2f;
				float recW = width*0.4f;
				float recH = height*0.4f;
				rect( recX, recY, recW, recH );
				recX = width*0.5f-width*0.175f;
				recY = height*0.5f-height*0.175f;
				recW = width*0.35f;
				recH = height*0.35f;
				rect( recX, recY, recW, recH );
				// Same remaining-time fraction as the betting timer, drawn at the lower-right
				// corner of the box.
				float t = (endOfDecision - millis()) / decisionTime;
				noStroke(); {
					// Draw the timer
					pushMatrix();
					translate( width*0.5f+width*0.2f, height*0.5f+height*0.2f );
					rotate( -HALF_PI );
					fill(0); {
						ellipse( 0, 0, height*0.05f, height*0.05f );
					}
					fill( 255.0f*(1.0f-t), 255.0f*t, 0.0f );
					arc( 0, 0, height*0.05f, height*0.05f, 0, TWO_PI*t, PIE );
					popMatrix();
					// Draw the instructions
					int padding = 32;
					int previousY = parseInt( recY + padding );
					int offset = 32;
					// Options are shown top to bottom on the X, A and B buttons, matching
					// decide(0), decide(1) and decide(2).
					XBOX( "X", options.get(0).caption, parseInt( recX+padding ), previousY );
					previousY += offset*2;
					XBOX( "A", options.get(1).caption, parseInt( recX+padding ), previousY );
					previousY += offset*2;
					XBOX( "B", options.get(2).caption, parseInt( recX+padding ), previousY );
				}
				break;
			case DECISIONS_RESULT:
				// Draw the decision box
				fill(255.0f*decisionFlashT,96.0f);
				recX = width*0.5f-width*0.2f;
				recY = height*0.5f-height*0.2f;
				recW = width*0.4f;
				recH = height*0.4f;
				rect( recX, recY, recW, recH );
				recX = width*0.5f-width*0.175f;
				recY = height*0.5f-height*0.175f;
				recW = width*0.35f;
				recH = height*0.35f;
				rect( recX, recY, recW, recH );
				// Draw the choices, colored by who picked them
				int padding = 32;
				int previousY = parseInt( recY + padding );
				int offset = 32;
				int da = players[0].decision;
				int db = players[1].decision;
				// Each row is green if both players picked it, blue if only player 0 did, red if
				// only player 1 did, and white otherwise.
				int xc = color(255);
				if( da==0 && db==0 ) xc = color(0,255,0);
				else if ( da==0 ) xc = color(0,0,255);
				else if ( db==0 ) xc = color(255,0,0);
				XBOX( "X", options.get(0).caption, parseInt( recX+padding ), previousY, xc );
				previousY += offset*2;
				int ac = color(255);
				if( da==1 && db==1 ) ac = color(0,255,0);
				else if ( da==1 ) ac = color(0,0,255);
				else if ( db==1 ) ac = color(255,0,0);
				XBOX( "A", options.get(1).caption, parseInt( recX+padding ), previousY, ac );
				previousY += offset*2;
				int bc = color(255);
				if( da==2 && db==2 ) bc = color(0,255,0);
				else if ( da==2 ) bc = color(0,0,255);
				else if ( db==2 ) bc = color(255,0,0);
				XBOX( "B", options.get(2).caption, parseInt( recX+padding ), previousY, bc );
				break;
			}
		}

	}

	/**
	 * Wraps a color int so it can be stored as a map value per character.
	 */
	class ColorClass {
		int col;

		ColorClass(int col) {
			this.col = col;
		}
	}

	/**
	 * Runs a scene script line by line; each line is an action or a dialog line, and waits, moves,
	 * decision and bet blocks control when the next line runs.
	 */
	class Node_Scene extends Node {
		/**
		 * Flag names added by SET and removed by UNSET or RESET, tested by IF lines.
		 */
		ArrayList<String> scriptFlags;
		/**
		 * Dialog color per character name, set by "#" lines; characters without an entry are drawn
		 * in magenta.
		 */
		HashMap<String, ColorClass> charColors;
		String currentScene;
		String[] scriptLines;
		int scriptPos;
		/**
		 * The script advances once millis() reaches this value; 0 lets the first line run on the
		 * first update.
		 */
		float nextRunTime;

		Node_Scene(String scene) {
			super();
			scriptFlags = new ArrayList<String>();
			charColors = new HashMap<String, ColorClass>();
			currentScene = scene;
			// Scene files are read from the scenes folder by the name given.
			scriptLines = loadStrings("scenes/" + currentScene);
			scriptPos = 0;
			nextRunTime = 0.0f;
		}

		/**
		 * Runs one line per call; a blank line uses up an update without doing anything.
		 */
		public void stepScript() {
			// Reaching the end of the script shows an error each frame and does not advance.
			if (scriptPos >= scriptLines.length) {
				error("Hola, si, el script este no termina.");
				return;
			}
			String line = trim(scriptLines[scriptPos++]);
			println("STEP -> " + line);
			if (line.length() <= 0)
				return;
			// Any line with a dash is taken as dialog, so action lines must not contain "-".
			if (line.indexOf("-") == -1) {
				runAction(line);
			} else {
				showDialog(line);
			}
		}

		/**
		 * Actions are matched by substring in this order, so a line goes to the first branch whose
		 * text it contains; IF lines skip the wait and color branches.
		 */
		public void runAction(String action) {
			// A wait line gives whole seconds as its first token; "3 segundos" holds the script
			// for 3000 ms.
			if (action.indexOf("segundo") != -1 && !action.startsWith("IF")) {
				int waitTimeS = parseInt(splitTokens(action)[0]);
				nextRunTime = millis() + waitTimeS*1000;
				println("Waiting " + waitTimeS + " s");
			} else if (action.indexOf("#") != -1 && !action.startsWith("IF")) {
				// Drops the first character and reads the name and three color values; a line
				// "#Ana 255 0 0" makes Ana's dialog red.
				String[] t = splitTokens(action.substring(1, action.length()));
				String character = t[0];
				int r, g, b;
				r = parseInt(t[1]);
				g = parseInt(t[2]);
				b = parseInt(t[3]);
				charColors.put(character, new ColorClass(color(r, g, b)));
			} else if (action.equals("RESET")) {
				scriptFlags.clear();
			} else if (action.indexOf("IF") != -1) {
				// With "IF met SET happy ELSE SET sad" the flag is "met", the then-part "SET
				// happy" and the else-part "SET sad"; the chosen part runs through runAction
				// again, so it can be any action.
				if (action.indexOf("ELSE") != -1) {
					String[] t, t2;
					String act1, act2, flag;
					// The action is split around ELSE, so t[1] is the else-part and t[0] holds IF,
					// the flag and the then-part.
					t = split(action, "ELSE");
					act1 = trim(t[1]);
					t2 = splitTokens(t[0].substring(t[0].indexOf("IF") + 2));
					flag = trim(t2[0]);
					act2 = join(subset(t2, 1), " ");
					if (scriptFlags.indexOf(flag) != -1)
						runAction(act2);
					else
						runAction(act1);
				} else {
					String[] t2;
					String flag, act;
					// Without ELSE the action after the flag runs only when the flag is set, and
					// nothing happens otherwise.
					t2 = splitTokens(action.substring(action.indexOf("IF") + 2));
					flag = trim(t2[0]);
					act = join(subset(t2, 1), " ");
					if (scriptFlags.indexOf(flag) != -1)
						runAction(act);
				}
			} else if (action.indexOf("SET") != -1 && action.indexOf("UNSET") == -1) {
				// Duplicates are allowed; each UNSET removes only one copy of the flag.
				String[] t = splitTokens(action);
				scriptFlags.add(trim(t[1]));
			} else if (action.indexOf("UNSET") != -1) {
				String[] t = splitTokens(action);
				// An unknown flag is ignored.
				int idx = scriptFlags.indexOf(trim(t[1]));
				if(idx>=0) scriptFlags.remove(idx);
			} else if (action.equals("DECISION")) {
				// Reads the lines after DECISION up to "/DECISION"; each line with "<" gives an
				// Option with the action before it and the caption after it.
				ArrayList<Option> decisions = new ArrayList<Option>();
				int oldScriptPos;
				oldScriptPos = scriptPos;
				// The first line is read before the loop and the end check runs before each
				// further read, so the block needs lines after it to be accepted.
				String line = trim(scriptLines[scriptPos++]);
				while (true) {
					// Running out of lines restores the read position and reports an error instead
					// of pushing a node.
					if (scriptPos >= scriptLines.length) {
						error("Hola, si, el script este no termina.");
						scriptPos = oldScriptPos;
						return;
					}
					if (line.indexOf("<") != -1) {
						String[] args;
						args = splitTokens(line,"<");
						decisions.add( new Option( trim(args[0]), trim(args[1]) ) );
					}
					line = trim(scriptLines[scriptPos++]);
					if (line.equals("/DECISION")) {
						break;
					}
				}
				// The decision node is pushed over the scene, which stops stepping until the node
				// pops itself and calls runAction here with the chosen action.
				nodeStack.push(new Node_Decision(decisions));
			} else if (action.equals("BET")) {
				ArrayList<Option> bets = new ArrayList<Option>();
				int oldScriptPos;
				oldScriptPos = scriptPos;
				String line = trim(scriptLines[scriptPos++]);
				while (true) {
					if (scriptPos >= scriptLines.length) {
						error("Hola, si, el script este no termina.");
						scriptPos = oldScriptPos;
						return;
					}
					if (line.indexOf("<") != -1) {
						String[] args;
						args = splitTokens(line,"<");
						bets.add( new Option( trim(args[0]), trim(args[1]) ) );
					}
					line = trim(scriptLines[scriptPos++]);
					if (line.equals("/BET")) {
						break;
					}
				}
				nodeStack.push(new Node_Betting(bets));
			} else {
				// Remaining actions are tried as a node name first, then by the file kind in the
				// text.
				Node n = buildNode(action);
				if (n != null)
					nodeStack.replace(n);
				else {
					action = trim(action);
					// Image lines follow the rule below: "name.png" alone removes the sprite, and
					// "name.png x y" moves it if it exists or adds it otherwise.
					if (action.indexOf(".png") != -1) {
						// The player is recognised by the part before the first dot, in any case.
						boolean juan = trim(split(action, '.')[0]).toUpperCase()
								.equals("JUANCARLOS");
						// Then it's an image... what to do with it? That depends on params.
						// NO PARAMS? IT'S A DELETE!
						// X AND Y? MOVE it if it exists, otherwise SHOW it
						String[] params = split(action, ' ');
						// A move or add line needs both coordinates after the name.
						if (params.length > 1) {
							int x, y;
							x = parseInt(params[1]);
							y = parseInt(params[2]);
							if (nodeStack.current.hasSprite(params[0])) {
								float st = nodeStack.current.moveSprite(
										params[0], x, y);
								// Holds the script until the sprite's move time has passed, so the
								// next line waits for the walk to finish.
								nextRunTime = millis() + st * 1000.0f;
								println("Moving for " + st + " s");
							} else {
								// The player sprite loads from the frames folder through
								// getGFXImg, which returns the image setup() cached under
								// "juanCarlos.png" when the script uses that exact name; it
								// becomes the camera target and is scaled by depth.
								if (juan) {
									Sprite player = new Sprite(params[0],
											"frames", x, y);
									nodeStack.current.addSprite(player);
									// Make player the camera's thing
									nodeStack.current.following = player;
									player.depthScale = true;
								} else {
									Sprite s = new Sprite(params[0], "sprites",
											x, y);
									nodeStack.current.addSprite(s);
								}
							}
						} else {
							nodeStack.current.removeSprite(params[0]);
						}
					} else if (action.indexOf(".anim") != -1 && action.indexOf(".animLoop") == -1) {
						// Same form as image lines, but the sprite plays the "Idle" animation of
						// an anim-folder sprite sheet at 0.3 s per frame and is set not to loop.
						String[] params = split(action, ' ');
						if (params.length > 1) {
							int x, y;
							x = parseInt(params[1]);
							y = parseInt(params[2]);
							if (nodeStack.current.hasSprite(params[0])) {
								float st = nodeStack.current.moveSprite(
										params[0], x, y);
								nextRunTime = millis() + st * 1000.0f;
								println("Moving for " + st + " s");
							} else {
								Sprite s = new Sprite(params[0], x,
										y, 0.3f);
								((ResourceGFXAnim) s.res).anim.loops = false;
								// Animations are cached by name and frame delay, so sprites made
								// from the same .anim file share one Animation, and the loop flag
								// set above applies to all of them.
								nodeStack.current.addSprite(s);
							}
						} else {
							nodeStack.current.removeSprite(params[0]);
						}
					} else if (action.indexOf(".animLoop") != -1) {
						String[] params = split(action, ' ');
						if (params.length > 1) {
							int x, y;
							x = parseInt(params[1]);
							y = parseInt(params[2]);
							if (nodeStack.current.hasSprite(params[0])) {
								float st = nodeStack.current.moveSprite(
										params[0], x, y);
								nextRunTime = millis() + st * 1000.0f;
								println("Moving for " + st + " s");
							} else {
								Sprite s = new Sprite(params[0], x,
										y, 0.3f);
								nodeStack.current.addSprite(s);
							}
						} else {
							nodeStack.current.removeSprite(params[0]);
						}
					} else if (action.indexOf(".sfx") != -1) {
						// replaceExtension keeps the text before the first dot, so "door.sfx"
						// plays sfx/door.mp3.
						playSFX(replaceExtension(action, "mp3"));
					} else if (action.indexOf(".bg") != -1) {
						// The background is read from the backgrounds folder.
						setBackground(replaceExtension(action, "png"));
					} else if (action.indexOf(".music") != -1) {
						// The current track is paused and rewound before the new one loops.
						stopMusic();
						playMusic(replaceExtension(action, "mp3"));
					} else if (action.indexOf(".scene") != -1) {
						// Replaces the whole stack, so this scene and any overlays are dropped.
						nodeStack.replace(new Node_Scene(action));
					}
				}
			}
		}

		/**
		 * Parses dialog of the form speaker, dash, text, "$", then seconds, x, y and font size,
		 * and adds a timed label in the speaker's color.
		 */
		public void showDialog(String line) {
			String[] t = splitTokens(line, "-");
			// The first part loses one trailing character, is trimmed, and loses one more; for
			// "Ana: - Hola $3 100 200 24" the part "Ana: " gives "Ana".
			String charIdRaw = trim(t[0].substring(0, t[0].length() - 1));
			String character = charIdRaw.substring(0,
					charIdRaw.length() - 1);
			String text;
			// The text is everything before "$", so it can't contain "$" or "-"; in the example it
			// is "Hola " with its trailing space kept.
			t = splitTokens(trim(t[1]), "$");
			text = t[0];
			// In the example the values give a 3000 ms lifespan, position (100, 200) and font size
			// 24, a glyph scale of 4.
			t = splitTokens(t[1], " ");
			float timer = parseFloat(t[0]) * 1000.0f;
			int x = parseInt(t[1]);
			int y = parseInt(t[2]);
			float fontSize = parseFloat(t[3]);

			Label l = new Label(this, text, x, y, timer);
			l.setFontSize(fontSize);
			ColorClass charColor = charColors.get(character);
			// Speakers without a "#" color line get magenta.
			if (charColor == null) {
				charColor = new ColorClass(color(255, 0, 255));
			}
			l.col = charColor.col;
			addLabel(l);
		}

		/**
		 * The base update runs first so expired labels are dropped before the next script line can
		 * add new ones.
		 */
		public void update() {
			super.update();
			if (nextRunTime <= millis())
				stepScript();
		}
	}

	// ########################################################################
	final float SPLASH_DURATION = 1000.0f;
	/**
	 * Set by any player's button while not betting or deciding; only Node_Splash reads it, and its
	 * constructor clears it.
	 */
	boolean exitSplash = false;

	/**
	 * Shows the splash image until a button is pressed, then fades to black over SPLASH_DURATION
	 * and replaces itself with test.scene.
	 */
	class Node_Splash extends Node {
		boolean exiting;
		float exitTime;

		Node_Splash() {
			super();
			setBackground("splash.png");
			exitSplash = false;
			exiting = false;
		}

		public void update() {
			super.update();
			// The exit time is fixed on the first frame the flag is seen; later frames keep it.
			if (exitSplash) {
				if (!exiting)
					exitTime = millis() + SPLASH_DURATION;
				exiting = true;
			}
			// Replacing the stack while this node updates is fine, since draw() next uses the new
			// stack.
			if (exiting && exitTime <= millis()) {
				nodeStack.replace(new Node_Scene("test.scene"));
			}
		}

		public void draw() {
			background.draw(0, 0, width, height);
			if (exiting) {
				// pc is the fraction of the fade done; halfway through the second it is 0.5,
				// giving a half-opaque black cover.
				float pc = 1.0f - (exitTime - millis()) / SPLASH_DURATION;
				fill(0, 255.0f * pc);
				noStroke();
				rect(0, 0, width, height);
			}
		}
	}

	// ########################################################################
	int lastCapturedJoypad = 0;

	/**
	 * Holds one player's tokens, bet and decision and maps that player's keys or joypad buttons to
	 * them each frame.
	 */
	class Player {
		int id;
		boolean isBetting;
		int tokens;
		int bet;
		boolean isDeciding;
		int decision;
		boolean keyboardInput;
		String deviceName;
		ControllDevice altDevice;
		boolean alreadyBetPressed;

		Player(int id) {
			this.id = id;
			// The config entry for this player is either "keyboard" or a piece of a joypad name to
			// search for.
			keyboardInput = globalConfig.getString("players_input_" + this.id)
					.toLowerCase().equals("keyboard");
			deviceName = "KEYBOARD";
			altDevice = null;
			// With no joypad library running, the player uses the keyboard whatever the config
			// says.
			if( controll == null ) keyboardInput = true; 
			if (!keyboardInput ) {
				// Try to capture an available joypad
				if( controll == null ) log("FUCK INPUT ERRORS");
				String toCheck = globalConfig.getString("players_input_" + this.id).toLowerCase();
				// The search starts after the last captured device, so two players with the same
				// config text get two different matching joypads.
				for (int i = lastCapturedJoypad; i < controll.getNumberOfDevices(); ++i) {
					ControllDevice device = controll.getDevice(i);
					String s = device.getName().toLowerCase();
					if (s.indexOf(toCheck) != -1) {
						// The name is turned into a config key suffix, so button numbers are read
						// from keys such as input_bet_ plus the upper-cased name with underscores
						// for spaces.
						deviceName = s.toUpperCase().trim().replace(' ','_');
						altDevice = device;
						lastCapturedJoypad = i + 1;
						break;
					}
				}
			}
			// Every player starts with 10 tokens.
			tokens = 10;
		}

		public void openBets() {
			isBetting = true;
			bet = 1;
		}

		/**
		 * Bets stay between 1 and tokens-1 when tokens are above 2, and up to tokens otherwise;
		 * with 10 tokens the highest bet is 9, with 2 tokens it is 2.
		 */
		public void bet() {
			if (bet >= tokens)
				return;
			if (tokens > 2) {
				if (bet >= tokens - 1)
					return;
			}
			++bet;
			betFlash = true;
		}

		/**
		 * A bet never drops below 1.
		 */
		public void unbet() {
			if (bet <= 1)
				return;
			--bet;
			betFlash = true;
		}

		public void closeBets() {
			isBetting = false;
		}

		/**
		 * Clears the previous pick so a player who stays idle counts as not deciding.
		 */
		public void openDecisions() {
			isDeciding = true;
			decision = -1;
		}

		public void decide(int d) {
			decision = d;
		}

		public void closeDecisions() {
			isDeciding = false;
		}

		/**
		 * Player 0 uses keys 1, 2 and 3 and player 1 uses 8, 9 and 0; the same keys bet, decide or
		 * leave the splash depending on what is open.
		 */
		public void doInput() {
			if (keyboardInput) {
				if (id == 0) {
					if (isBetting) {
						// Clearing the flag uses up the press, so one key press changes the bet by
						// one step.
						if (keys['1']) {
							keys['1'] = false;
							bet();
						}
						if (keys['2']) {
							keys['2'] = false;
							unbet();
						}
					} else if (isDeciding) {
						// Decision keys are not cleared, and the last checked key held down wins
						// the pick.
						if( keys['1'] ) decide(0);
						if( keys['2'] ) decide(1);
						if( keys['3'] ) decide(2);
					} else {
						if( keys['1'] ) exitSplash = true;
						if( keys['2'] ) exitSplash = true;
						if( keys['3'] ) exitSplash = true;
					}
				} else {
					if (isBetting) {
						if (keys['8']) {
							keys['8'] = false;
							bet();
						}
						if (keys['9']) {
							keys['9'] = false;
							unbet();
						}
					} else if (isDeciding) {
						if( keys['8'] ) decide(0);
						if( keys['9'] ) decide(1);
						if( keys['0'] ) decide(2);
					} else {
						if( keys['8'] ) exitSplash = true;
						if( keys['9'] ) exitSplash = true;
						if( keys['0'] ) exitSplash = true;
					}
				}
			} else if (altDevice != null) {
				// On a joypad only raising the bet is mapped; the bet goes up once per press
				// because alreadyBetPressed stays true until the button is let go.
				if (isBetting) {
					if (altDevice.getButton(
							globalConfig.getInt("input_bet_" + deviceName))
							.pressed()) {
						if (!alreadyBetPressed) {
							bet();
						}
						alreadyBetPressed = true;
					} else {
						alreadyBetPressed = false;
					}

				} else if (isDeciding) {
					// X, A and B map to options 0, 1 and 2, matching the button images
					// Node_Decision draws.
					if( altDevice.getButton(globalConfig.getInt("input_decideX_" + deviceName)).pressed() ) decide(0);
					if( altDevice.getButton(globalConfig.getInt("input_decideA_" + deviceName)).pressed() ) decide(1);
					if( altDevice.getButton(globalConfig.getInt("input_decideB_" + deviceName)).pressed() ) decide(2);
				} else {
					if( altDevice.getButton(globalConfig.getInt("input_decideX_" + deviceName)).pressed() ) exitSplash=true;
					if( altDevice.getButton(globalConfig.getInt("input_decideA_" + deviceName)).pressed() ) exitSplash=true;
					if( altDevice.getButton(globalConfig.getInt("input_decideB_" + deviceName)).pressed() ) exitSplash=true;
				}
			}
		}
	}

	// #########################################################################
	class Resource {
		String id;

		Resource(String id) {
			this.id = id;
		}
	}

	/**
	 * Base for drawable resources; width and height are set by subclasses and used for layout,
	 * such as centering and the camera clamp.
	 */
	class ResourceGFX extends Resource {
		int width, height;

		ResourceGFX(String id) {
			super(id);
		}

		/**
		 * Empty here; the image and animation subclasses override it.
		 */
		public void draw(float x, float y) {
		}

		public void draw(float x, float y, float w, float h) {
		}
	}

	class ResourceGFXImg extends ResourceGFX {
		PImage img;

		/**
		 * Loads from the given folder with id as the file name, and copies the image size into the
		 * shared fields.
		 */
		ResourceGFXImg(String id, String path) {
			super(id);
			img = loadImage(path + File.separator + id);
			width = img.width;
			height = img.height;
		}

		public void draw(float x, float y) {
			image(img, x, y);
		}

		public void draw(float x, float y, float w, float h) {
			image(img, x, y, w, h);
		}
	}

	/**
	 * Wraps an Animation so it can be drawn and cached like an image; the size comes from its
	 * first frame, so it needs at least one frame.
	 */
	class ResourceGFXAnim extends ResourceGFX {
		Animation anim;

		ResourceGFXAnim(String id, Animation theAnimation) {
			super(id);
			anim = theAnimation;
			width = anim.frames.get(0).width;
			height = anim.frames.get(0).height;
		}

		/**
		 * Builds the "Idle" animation from the sprite sheet named by id at the given delay; the
		 * resource id includes the delay so each speed is cached apart.
		 */
		ResourceGFXAnim(String id, float theFrameDelay) {
			super(id + "_" + theFrameDelay);
			anim = new SpriteSheet(id).getAnimation("Idle", theFrameDelay);
			width = anim.frames.get(0).width;
			height = anim.frames.get(0).height;
		}

		public void draw(float x, float y) {
			anim.draw(x, y);
		}
	}

	/**
	 * The one shared cache; setup() and the nodes add to and read from it.
	 */
	ResourceManager resources = new ResourceManager();

	/**
	 * Lazy caches of graphics, sound effects and music, each keyed by id and filled on the first
	 * request.
	 */
	class ResourceManager {
		HashMap<String, Resource> resources;
		HashMap<String, AudioSample> sfxs;
		HashMap<String, AudioPlayer> musics;

		ResourceManager() {
			resources = new HashMap<String, Resource>();
			musics = new HashMap<String, AudioPlayer>();
			sfxs = new HashMap<String, AudioSample>();
		}

		public void clear() {
			resources.clear();
		}

		/**
		 * The cache is keyed by id alone, so the folder is only used on the first load of that id.
		 */
		public ResourceGFXImg getGFXImg(String id, String path) {
			ResourceGFXImg img = (ResourceGFXImg) resources.get(id);
			if (img == null) {
				img = new ResourceGFXImg(id, path);
				resources.put(id, img);
			}
			return img;
		}

		/**
		 * Builds a fresh sprite sheet on each call and returns its named cells, which Label uses
		 * as glyphs.
		 */
		public HashMap<String, PImage> getFont(String fontId) {
			return new SpriteSheet(fontId).sprites;
		}

		public ResourceGFXAnim getGFXAnim(String id) {
			ResourceGFXAnim a = (ResourceGFXAnim) resources.get(id);
			if (a == null)
				println("No anim called " + id);
			return a;
		}

		/**
		 * Cached under id_delay, the same key the ResourceGFXAnim constructor gives itself.
		 */
		public ResourceGFXAnim getGFXAnim(String id, float frameDelay) {
			ResourceGFXAnim a = (ResourceGFXAnim) resources.get(id + "_"
					+ frameDelay);
			if (a == null) {
				a = new ResourceGFXAnim(id, frameDelay);
				resources.put(id + "_" + frameDelay, a);
			}
			return a;
		}

		public AudioSample getSFX(String id) {
			AudioSample a = sfxs.get(id);
			if (a == null) {
				a = minim.loadSample("sfx/" + id);
				sfxs.put(id, a);
			}
			return a;
		}

		public AudioPlayer getMusic(String id) {
			AudioPlayer m = musics.get(id);
			if (m == null) {
				m = minim.loadFile("music/" + id);
				musics.put(id, m);
				// A new track starts looping as soon as it is loaded.
				m.loop();
			}
			return m;
		}

		/**
		 * Samples are stopped, while music players are closed instead of paused.
		 */
		public void stopAllSounds() {
			for (AudioSample a : sfxs.values())
				a.stop();
			for (AudioPlayer m : musics.values())
				m.close();
		}
	}

	// #########################################################################
	final float GFX_MOVESPEED = 4.0f; // In pixels per frame

	/**
	 * A placed image or animation that can glide in a straight line to a target, moving
	 * GFX_MOVESPEED pixels of path per drawn frame.
	 */
	class Sprite {
		String id;
		ResourceGFX res;
		int x, y;
		int originalX, originalY, targetX, targetY;
		float distance, totalTime;
		float t, tInc;
		boolean moving, depthScale;

		Sprite(String id, String folder, int x, int y) {
			this.id = id;
			res = resources.getGFXImg(id, folder);
			this.x = x;
			this.y = y;
			moving = false;
		}

		Sprite(String id, int x, int y, float frameDelay) {
			this.id = id;
			// Animation sprites use the anim folder and the name without its extension.
			res = resources.getGFXAnim("anim/" + removeExtension(id), frameDelay);
			this.x = x;
			this.y = y;
			moving = false;
		}

		public void moveTo(int x2, int y2) {
			originalX = x;
			originalY = y;
			targetX = x2;
			targetY = y2;
			// The distance is cut to a whole number of pixels.
			distance = parseInt(sqrt( pow( targetX-originalX, 2.0f ) + pow( targetY-originalY, 2.0f )));
			// The time in seconds is the frames needed times seconds per frame plus a quarter
			// second; 200 pixels at 60 fps need 50 frames, about 0.833 s, so 1.083 s is returned.
			totalTime = distance / GFX_MOVESPEED * (1.0f / frameRate) + 0.25f;
			t = 0.0f;
			// t goes from 0 to 1 in steps of 4 pixels' worth; for 200 pixels that is 0.02 per
			// frame.
			tInc = GFX_MOVESPEED / distance;
			moving = true;
			// Check in case this is juanCarlos
			if (this == nodeStack.current.following) {
				// DO THE LEG WORK
				if( abs(targetX - originalX) > abs(targetY - originalY) ) {
					// Then move either right or left
					if (targetX > originalX) {
						res = resources.getGFXAnim("playerRight");
					} else {
						res = resources.getGFXAnim("playerLeft");
					}
				} else {
					// Then either front or back
					if (targetY > originalY) {
						res = resources.getGFXAnim("playerFront");
					} else {
						res = resources.getGFXAnim("playerBack");
					}
				}
				((ResourceGFXAnim) (res)).anim.reset();
				((ResourceGFXAnim) (res)).anim.setFrameDelay(0.3f);
			}
		}

		/**
		 * Drawing also moves the sprite one step, so the move follows the drawn frame rate, as
		 * moveTo's time estimate assumes.
		 */
		public void draw() {
			if (depthScale) {
				pushMatrix();
				// Sprites lower on screen draw larger: y at half height gives scale 0.6, at the
				// bottom 1, at three quarters 0.8; the sprite is shifted up by the scaled resource
				// width.
				float s = map(y, height * 0.5f, height, 0.6f, 1);
				translate(x, y - res.width * s);
				scale(s);
				res.draw(0, 0);
				popMatrix();
			} else
				res.draw(x, y);
			if (moving) {
				// Once t reaches 1 the move stops, and the walk animation stops looping so it ends
				// on its last frame.
				if (t >= 1.0f) {
					t = 1.0f;
					moving = false;
					if (res instanceof ResourceGFXAnim)
						((ResourceGFXAnim) (res)).anim.loops = false;
				}
				// The position is interpolated from the start point, not the last position, so
				// rounding errors don't pile up.
				x = parseInt(originalX + (targetX - originalX) * t);
				y = parseInt(originalY + (targetY - originalY) * t);
				t += tInc;
			}
		}
	}

	/**
	 * Cuts an image into equal cells and names them as sprites or animations, following a text
	 * file with the same base name.
	 */
	class SpriteSheet {
		HashMap<String, PImage> sprites;
		HashMap<String, ArrayList<PImage>> animations;
		boolean valid = false;

		/**
		 * The .txt file starts with the cell size, then has one-word lines that start an
		 * animation, two-word lines that add cell column/row frames to it, and three-word lines
		 * that name a single cell.
		 */
		SpriteSheet(String id) {
			PImage src = loadImage(id + ".png");
			String[] lines = loadStrings(id + ".txt");
			String[] words;
			if (src == null || lines == null)
				return;
			int i, j, k;
			// Any file error returns early and leaves valid false.
			words = lines[0].split(" ");
			if (words.length != 2)
				return;
			int rectW, rectH;
			rectW = parseInt(words[0]);
			rectH = parseInt(words[1]);
			// Cell counts round up; a 100-wide image with 32-wide cells gives 4 columns, the last
			// one reaching past the image edge.
			int numCellsW = parseInt(ceil((float) src.width / rectW));
			int numCellsH = parseInt(ceil((float) src.height / rectH));
			PImage[][] cells = new PImage[numCellsW][numCellsH];
			for (j = 0; j < numCellsH; ++j) {
				for (i = 0; i < numCellsW; ++i) {
					PImage img = createImage(rectW, rectH, ARGB);
					img.copy(src, i * rectW, j * rectH, rectW, rectH, 0, 0,
							rectW, rectH);
					cells[i][j] = img;
				}
			}
			sprites = new HashMap<String, PImage>();
			animations = new HashMap<String, ArrayList<PImage>>();
			k = 1;
			String animName = "";
			String line;
			boolean newAnim = false;
			ArrayList<PImage> curAnim = null;
			while (k < lines.length) {
				line = lines[k].trim();
				++k;
				if (line.length() == 0)
					continue;
				words = line.split(" ");
				switch (words.length) {
				// Starting a new animation stores the previous one, and the last animation is
				// stored after the loop.
				case 1: // New frame Animation
					if (newAnim)
						animations.put(animName, curAnim);
					newAnim = true;
					animName = words[0];
					curAnim = new ArrayList<PImage>();
					break;
				case 2: // Frame
					if (!newAnim) {
						println("Error in line " + (k - 1) + " \"" + line
								+ "\"");
						return;
					}
					// Frame coordinates are checked against the grid, and a bad line stops
					// parsing.
					int aniI = parseInt(words[0]);
					int aniJ = parseInt(words[1]);
					if (aniI < 0 || aniJ < 0 || aniI >= numCellsW
							|| aniJ >= numCellsH) {
						println("Error in line " + (k - 1) + " \"" + line
								+ "\"");
						return;
					}
					curAnim.add(cells[aniI][aniJ]);
					break;
				case 3: // Sprite assignment
					int spriteI = parseInt(words[1]);
					int spriteJ = parseInt(words[2]);
					if (spriteI < 0 || spriteJ < 0 || spriteI >= numCellsW
							|| spriteJ >= numCellsH) {
						println("Error in line " + (k - 1) + " \"" + line
								+ "\"");
						return;
					}
					sprites.put(words[0], cells[spriteI][spriteJ]);
					break;
				default:
					println("Error in line " + (k - 1) + " \"" + line
							+ "\"");
					return;
				}
			}
			if (newAnim)
				animations.put(animName, curAnim);
			valid = true;
		}

		public PImage getSprite(String id) {
			return sprites.get(id);
		}

		/**
		 * Returns null for an unknown name; the returned animation shares the sheet's frame list.
		 */
		public Animation getAnimation(String id, float frameDelay) {
			ArrayList<PImage> frames = animations.get(id);
			if (frames == null)
				return null;
			Animation a = new Animation();
			a.setFrames(frames);
			a.setFrameDelay(frameDelay);
			return a;
		}
	}
	
	// ====================================
	public void XBOX( String b, String caption, int x, int y ) {
		XBOX( b, caption, x, y, color(255) );
	}
	
	/**
	 * Draws a controller button image centered at (x, y) and its caption to the right, in the
	 * given color.
	 */
	public void XBOX( String b, String caption, int x, int y, int col ) {
		// Draw button b
		pushStyle();
		imageMode( CENTER );
		pushMatrix();
		translate(x,y);
		// The negative scale halves the image and turns it by 180 degrees around the center.
		scale(-0.5f,-0.5f);
		resources.getGFXImg("xboxControllerButton" + b + ".tga","xboxButtons").draw(0, 0);
		popMatrix();
		popStyle();
		// The label is drawn right away and not added to the node, so its lifespan doesn't matter.
		Label bLabel = new Label(nodeStack.current,caption,x+32,y-4,0.0f);
		bLabel.setFontSize(12.0f);
		bLabel.col = col;
		bLabel.draw();
	}

	// #########################################################################
	public String replaceExtension(String f, String extension) {
		// Keeps only the text before the first dot; "a.b.sfx" with "mp3" gives "a.mp3".
		String[] a = split(f, '.');
		return a[0] + "." + extension;
	}

	public String extractFilename( String s ) {
		// Returns the part after the last platform path separator.
		String[] t = split(s,File.separator);
		return t[t.length-1];
	}
	
	public String removeExtension( String s ) {
		// Keeps the text before the first dot; "walk.anim" gives "walk".
		String[] t = splitTokens(s,".");
		return t[0];
	}
	
	String errors = "";
	int errorLines = 0;

	/**
	 * Messages pile up during one frame and are shown by showErrors() at its end.
	 */
	public void error(String error) {
		errors += error + "\n";
		errorLines += 1;
	}

	public void clearErrors() {
		errors = "";
		errorLines = 0;
	}

	public void showErrors() {
		if (errors.length() <= 0)
			return;
		fill(0, 192.0f);
		// The banner height grows by 12 pixels per message plus 20 of padding; two messages give
		// 44 pixels.
		rect(0, 0, width, errorLines * 12 + 20);
		fill(255.0f, 0, 0);
		textAlign(LEFT, TOP);
		text(errors, 10, 10);
	}

	String[] logFile = { "" };

	/**
	 * Rewrites the whole log file on every call with all lines so far, so the file is complete
	 * even if the sketch stops right after.
	 */
	public void log(String c) {
		logFile[0] += c + "\n";
		saveStrings("log.txt", logFile);
	}

	// ===== MAIN ===== //
	static public void main(String[] args) {
		// The first argument names this sketch class for PApplet.main, and any command-line
		// arguments follow it.
		String[] processingArgs = { "GGJ15" };
		if (args != null)
			PApplet.main(concat(processingArgs, args));
		else
			PApplet.main(processingArgs);
	}
}
