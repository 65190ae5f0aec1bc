/*
 * Runs the ranking form and score uploads against a RankServer process started on a free local
 * port before any test. hosts points both ServerRequest hosts at one address. Tests that switch to
 * downHost, a free port where nothing listens, or to a socket that answers 500, put the live host
 * back in finally, so later tests still reach the server. Setup also posts ten scores, 100 to 109,
 * for other players.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Network ranking and score upload against the stand-in ranking server (stubs/RankServer.java)
public class RankingTest {

	static final int UP = 0x04, DOWN = 0x08, OK = 0x20, BACK = 0x40;
	static Process server;
	static String host, downHost;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		int port = freePort();
		downHost = "127.0.0.1:" + freePort();
		host = "127.0.0.1:" + port;
		// Launches the server file with this JVM's java in source-file mode, sharing its output,
		// then tries to connect every 50 ms, up to 300 times; no failure is raised if it never
		// answers.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java", "" + port)
				.inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// The descriptor's last setting is read too
		assertEquals(GameCanvas.midlet.getAppProperty("Rank-Server"), ServerRequest.serverHost);
		hosts(host);
		// Ten other players, so the list is longer than the screen
		for (int i = 0; i < 10; i++) {
			new URL("http://" + host + "/updateMatchPoint.action?mobile=1390000000" + i + "&point=" + (100 + i)).openStream().close();
		}
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; closing the socket releases it for the server
		// or for downHost.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void hosts(String h) {
		ServerRequest.proxyHost = h;
		ServerRequest.serverHost = h;
	}

	// The form's commands, as showPhoneForm adds them
	static void form(String number, String label) {
		// phoneField is static, so a new PhoneNumberScreen sees this text; the tests' two actions
		// differ only in the command label.
		PhoneNumberScreen.phoneField.setString(number);
		new PhoneNumberScreen(GameCanvas.midlet).commandAction(new Command(label, Command.OK, 0), null);
	}

	// Opens the main menu and chooses item 5, network ranking
	static void openRankingForm() {
		GameCanvas.startState = 7;
		GameCanvas.requestedState = 1;
		Emulator.tick(0);
		for (int i = 0; i < 5; i++) Emulator.tick(DOWN);
		Emulator.tick(OK);
		assertTrue(GameCanvas.phoneInputActive);
	}

	static void waitForScreen(int screen) throws Exception {
		// Ticks every 20 ms, up to 200 times, so a request running in the background can finish.
		for (int i = 0; i < 200 && RankMenuScreen.screenState != screen; i++) {
			Thread.sleep(20);
			Emulator.tick(0);
		}
		assertEquals(screen, RankMenuScreen.screenState);
	}

	@Test
	public void shortNumberIsRefusedAndBackReturnsToMenu() {
		openRankingForm();
		form("", "确定");
		assertTrue(GameCanvas.phoneInputActive);
		// A seven-digit number keeps the form open and shows the error label; the other command
		// label closes the form, and the next tick returns to screen 7.
		form("1380013", "确定");
		assertEquals("不是合法的手机号码，请重新输入", PhoneNumberScreen.phoneField.getLabel());
		assertTrue(GameCanvas.phoneInputActive);
		form("", "返回");
		assertFalse(GameCanvas.phoneInputActive);
		Emulator.tick(0);
		assertEquals(7, RankMenuScreen.screenState);
	}

	@Test
	public void rankingListShowsTopTenAndOwnRank() throws Exception {
		new URL("http://" + host + "/updateMatchPoint.action?mobile=13800138000&point=500").openStream().close();
		openRankingForm();
		form("13800138000", "确定");
		assertEquals(13800138000L, GameCanvas.phoneNumber);
		Emulator.tick(0);
		// A fast reply may already show screen 20 on the first tick; otherwise 19 holds until the
		// answer arrives.
		assertTrue(RankMenuScreen.screenState == 19 || RankMenuScreen.screenState == 20);
		waitForScreen(20);
		String[] e = RankMenuScreen.rankEntries;
		// The 22 entries are ten number/points pairs, then own rank and own points. 500 beats the
		// ten setup scores, so it comes first, and the tenth pair, e[18], is 13900000001.
		assertEquals(22, e.length);
		assertEquals("13800138000", e[0]);
		assertEquals("500", e[1]);
		assertEquals("13900000001", e[18]);
		assertEquals("1", e[20]);
		assertEquals("500", e[21]);
		// The down arrow under the list shows on its black fill
		assertEquals(0xFFFFFF, Emulator.pixel((GameCanvas.screenWidth >> 1) - 10, 56 + RankMenuScreen.visibleRows * 20 - 5));
		Emulator.tick(0);
		Emulator.tick(DOWN);
		assertEquals(1, RankMenuScreen.scrollIndex);
		Emulator.tick(UP);
		assertEquals(0, RankMenuScreen.scrollIndex);
		Emulator.tick(BACK);
		assertEquals(7, RankMenuScreen.screenState);
	}

	@Test
	public void rankingWithServerDownShowsFailure() throws Exception {
		hosts(downHost);
		try {
			openRankingForm();
			form("13800138000", "确定");
			waitForScreen(20);
			// An unreachable host still ends on screen 20, with rankEntries left null.
			assertNull(RankMenuScreen.rankEntries);
		} finally {
			hosts(host);
		}
	}

	// Solves the tutorial puzzle (ramp to its marked spot, run), then on its score page OK and
	// the form's OK, and waits for the upload result
	static void upload(String number) throws Exception {
		LevelScreen.playMode = 0;
		LevelScreen.levelNumber = 0;
		GameCanvas.requestedState = 2;
		Emulator.tick(0);
		Emulator.tick(OK);
		Emulator.tick(0x100);
		Emulator.tick(OK);
		Emulator.tick(OK);
		Entity part = LevelScreenTest.selected();
		// Each tick moves the selected part one step toward originX, then toward originY, for at
		// most 40 ticks while state 3 lasts.
		for (int i = 0; i < 40 && LevelScreenTest.state() == 3; i++) {
			Emulator.tick(part.x < part.originX ? 0x02 : part.x > part.originX ? 0x01 : part.y < part.originY ? DOWN : UP);
		}
		Emulator.tick(OK);
		Emulator.tick(0x80);
		for (int i = 0; i < 1000 && LevelScreenTest.state() == 4; i++) {
			Emulator.tick(0);
		}
		Emulator.tick(OK);
		Emulator.tick(BACK);
		Emulator.tick(OK);
		assertEquals(17, LevelScreenTest.state());
		Emulator.tick(OK);
		assertTrue(GameCanvas.phoneInputActive);
		form(number, "确定");
		Emulator.tick(0);
		// Uploading (the emulator may repaint the canvas on its own, so the answer can be in already)
		assertTrue(LevelScreenTest.state() == 18 || LevelScreenTest.state() == 19);
		for (int i = 0; i < 200 && LevelScreenTest.state() != 19; i++) {
			Thread.sleep(20);
			Emulator.tick(0);
		}
		assertEquals(19, LevelScreenTest.state());
	}

	@Test
	public void scoreUploadSucceedsGoesOnAndShowsInRanking() throws Exception {
		upload("13700000001");
		// inProgress is still true after a good upload, while both failing tests expect false.
		assertTrue(ServerRequest.inProgress);
		Emulator.tick(OK);
		assertFalse(19 == LevelScreenTest.state());
		openRankingForm();
		form("13700000001", "确定");
		waitForScreen(20);
		String[] e = RankMenuScreen.rankEntries;
		assertEquals("" + GameCanvas.totalScore, e[e.length - 1]);
	}

	@Test
	public void scoreUploadWithServerDownFails() throws Exception {
		hosts(downHost);
		try {
			upload("13700000002");
			assertFalse(ServerRequest.inProgress);
			Emulator.tick(OK);
			assertFalse(19 == LevelScreenTest.state());
		} finally {
			hosts(host);
		}
	}

	// Answers one request on this socket with the status and an empty body
	static void answer(ServerSocket server, int status) throws Exception {
		Socket s = server.accept();
		InputStream in = s.getInputStream();
		int c, end = 0;
		while (end < 4 && (c = in.read()) != -1) end = (c == '\r' || c == '\n') ? end + 1 : 0;
		s.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: 0\r\n\r\n").getBytes());
		s.close();
	}

	@Test
	public void scoreUploadAnsweredWithAnErrorFails() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		hosts("127.0.0.1:" + server.getLocalPort());
		// Only one request is answered, so the upload's request is the one that gets status 500.
		new Thread() {
			public void run() {
				try {
					answer(server, 500);
				} catch (Exception e) {}
			}
		}.start();
		try {
			upload("13700000003");
			assertFalse(ServerRequest.inProgress);
		} finally {
			hosts(host);
			server.close();
		}
	}
}
