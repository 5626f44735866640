/*
 * Checks the smaller rules on the same running sketch: config parsing, sprite-sheet loading, bet
 * bounds, tie and decision outcomes, and the flag actions. Objects are built inside Sketch.on so
 * their constructors run on the sketch's thread; the bet and decision tests go through scene
 * scripts and held keys.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on: config and sprite-sheet lines, bets, decisions, flags. */
public class RulesTest {
	@Test
	public void configKeysTakeTheirSectionAndSkipComments() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Config c = Sketch.on(() -> g.new Config());
		// A fresh Config rereads the file; 11 fields means comment lines are not kept, and a key
		// under a section takes that section's name as its suffix.
		assertEquals(11, c.fields.size());
		assertEquals(600, c.getInt("video_height"));
		assertEquals("keyboard", c.getString("players_input_1"));
		assertEquals(2, c.getInt("input_decideX_MICROSOFT_X-BOX_360_PAD"));
	}

	@Test
	public void spriteSheetLinesMakeAnimationsAndSpritesAndABadCellStops() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.SpriteSheet bird = Sketch.on(() -> g.new SpriteSheet("anim/bird"));
		assertTrue(bird.valid);
		assertEquals(3, bird.getAnimation("Idle", 0.3f).frames.size());
		GGJ15.SpriteSheet font = Sketch.on(() -> g.new SpriteSheet("font_spritesheet"));
		assertEquals(95, font.sprites.size());
		assertEquals(8, font.getSprite("~").height);
		// One bad cell line makes the whole sheet invalid.
		assertFalse(Sketch.on(() -> g.new SpriteSheet("anim/bad")).valid);
	}

	@Test
	public void betsStayBetweenOneAndTheTokensHeld() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Player p = Sketch.on(() -> g.new Player(0));
		p.openBets();
		for (int i = 0; i < 12; i++)
			p.bet();
		// Twelve raises stop at 9; with 2 tokens the bet goes 1, 2, 2; three unbets end at 1,
		// never below.
		assertEquals(9, p.bet);
		p.tokens = 2;
		p.bet = 1;
		p.bet();
		p.bet();
		assertEquals(2, p.bet);
		for (int i = 0; i < 3; i++)
			p.unbet();
		assertEquals(1, p.bet);
	}

	@Test
	public void tieBetsAgainAndABetOfTwoEarnsThree() throws Exception {
		Sketch g = Sketch.running();
		GGJ15.Node_Scene s = Sketch.playTo("bet.scene", GGJ15.Node_Betting.class);
		GGJ15.Node_Betting bets = (GGJ15.Node_Betting) g.nodeStack.current;
		Sketch.on(() -> g.players[0].tokens = g.players[1].tokens = 10);
		// With no keys pressed the bets tie: the state goes to result and back to open, with the
		// same node on top.
		Sketch.until(() -> bets.state == g.BETS_RESULT, 3);
		Sketch.until(() -> bets.state == g.BETS_ARE_OPEN, 3);
		assertSame(bets, g.nodeStack.current);
		Sketch.press('8');
		Sketch.until(() -> g.nodeStack.current == s, 5);
		// After key 8 alone, from 10 tokens each, player 0 ends with 13 and player 1 with 12, and
		// the second option runs.
		assertEquals(13, g.players[0].tokens);
		assertEquals(12, g.players[1].tokens);
		assertEquals(Arrays.asList("second"), s.scriptFlags);
	}

	@Test
	public void decisionWithNoPickRestartsASinglePickRunsAndTwoPicksBet() throws Exception {
		Sketch g = Sketch.running();
		Sketch.playTo("decision.scene", GGJ15.Node_Decision.class);
		GGJ15.Node_Decision d = (GGJ15.Node_Decision) g.nodeStack.current;
		Sketch.until(() -> d.state == g.DECISIONS_RESULT, 3);
		Sketch.until(() -> d.state == g.DECISIONS_ARE_OPEN, 3);
		assertSame(d, g.nodeStack.current);
		// Holding 1 and 0 makes the players pick apart, which opens a bet between the two picked
		// options, Zero and Two.
		Sketch.holding("10", () -> g.nodeStack.current instanceof GGJ15.Node_Betting);
		GGJ15.Node_Betting bets = (GGJ15.Node_Betting) g.nodeStack.current;
		assertEquals("Zero", bets.options.get(0).caption);
		assertEquals("Two", bets.options.get(1).caption);
		GGJ15.Node_Scene single = Sketch.playTo("decision.scene", GGJ15.Node_Decision.class);
		// A single pick with key 0 runs that option, which sets flag two.
		Sketch.holding("0", () -> g.nodeStack.current == single);
		assertEquals(Arrays.asList("two"), single.scriptFlags);
	}

	@Test
	public void ifRunsOnAFlagElseOtherwiseAndResetClears() throws Exception {
		Sketch g = Sketch.running();
		String[] seen = Sketch.on(() -> {
			GGJ15.Node_Scene s = g.new Node_Scene("flags.scene");
			// SET adds a twice and UNSET removes one entry, so a is still set; the second UNSET
			// clears it, and RESET clears b, so an IF without ELSE leaves the background.
			s.runAction("SET a");
			s.runAction("SET a");
			s.runAction("UNSET a");
			s.runAction("IF a P1wins.bg ELSE splash.bg");
			String once = s.background.id;
			s.runAction("UNSET a");
			s.runAction("IF a P1wins.bg ELSE splash.bg");
			String unset = s.background.id;
			s.runAction("SET b");
			s.runAction("RESET");
			s.runAction("IF b P1wins.bg");
			return new String[] { once, unset, s.background.id };
		});
		assertArrayEquals(new String[] { "P1wins.png", "splash.png", "splash.png" }, seen);
	}
}
