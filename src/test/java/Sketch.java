import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;

/**
 * The real sketch in a window, started once for all tests as PApplet.main starts it, reading the
 * project's data/ (and the tests' data/ on the classpath). Tests act on it between two frames.
 */
public class Sketch extends GGJ15 {
	static Sketch game;
	Node first;
	ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	public void setup() {
		super.setup();
		first = nodeStack.current;
		// Short timers, so that a decision or a bet takes two seconds.
		for (String k : new String[] { "decision_time", "betting_time", "betting_results_time" })
			globalConfig.fields.put("tweaking_" + k, "1");
	}

	public void draw() {
		Runnable r;
		while ((r = tasks.poll()) != null)
			r.run();
		super.draw();
	}

	static synchronized Sketch running() throws Exception {
		if (game == null) {
			game = new Sketch();
			PApplet.runSketch(new String[] { "GGJ15" }, game);
			for (int i = 0; game.first == null; i++) {
				assertTrue("the sketch did not start", i < 400);
				Thread.sleep(50);
			}
		}
		return game;
	}

	/** Runs c on the sketch's thread before its next frame. */
	static <T> T on(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<T>();
		running().tasks.add(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		return f.get(20, TimeUnit.SECONDS);
	}

	static void until(Callable<Boolean> c, double secs) throws Exception {
		long end = System.currentTimeMillis() + (long) (secs * 1000);
		while (!on(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Replaces the whole stack with scenes/name, as dropEvent and runAction do. */
	static Node_Scene play(String name) throws Exception {
		return on(() -> {
			// A test may leave a bet or decision open that the game would have closed.
			for (Player p : game.players) {
				p.closeBets();
				p.closeDecisions();
			}
			Node_Scene s = game.new Node_Scene(name);
			game.nodeStack.replace(s);
			return s;
		});
	}

	/** Plays scenes/name until its script has put an overlay of that class on top. */
	static Node_Scene playTo(String name, Class<?> overlay) throws Exception {
		Node_Scene s = play(name);
		until(() -> overlay.isInstance(game.nodeStack.current), 5);
		return s;
	}

	/** Holds the keys down until c is true. */
	static void holding(String keys, Callable<Boolean> c) throws Exception {
		try {
			for (char k : keys.toCharArray())
				game.keys[k] = true;
			until(c, 5);
		} finally {
			for (char k : keys.toCharArray())
				game.keys[k] = false;
		}
	}

	/** A key pressed for as long as the game takes to read it once. */
	static void press(char k) throws Exception {
		game.keys[k] = true;
		until(() -> !game.keys[k], 5);
	}
}
